/*
 * Forwards meeting operations such as create, update, start, end, list, join and participant
 * changes to RenleViaApi, and passes through its event flows and values from the profile, the
 * extension map and injected helpers. Most methods are one-line delegations that return the
 * connector's result unchanged. scheduleMeeting and updateSettings record an analytics event
 * before their network call. observeMeeting alone wraps its request in an Outcome flow with a
 * loading state and a failure mapping. No mutable state is kept here; every call reads only the
 * injected collaborators.
 */
package meeting

import androidx.fragment.app.Fragment
import app.chat.Extension
import app.crypto.CredentialVault
import app.meeting.RequestParticipant
import app.meeting.list.ListType
import app.meeting.model.ActionResponse
import app.meeting.model.CommandResponse
import app.meeting.model.EndMeetingResult
import app.meeting.model.JoinLinkResult
import app.meeting.model.CalendarUriResult
import app.meeting.model.MeetingList
import app.meeting.model.Did
import app.meeting.model.MeetingWithParticipants
import app.meeting.model.StartMeetingResult
import app.meetingutils.MeetingUtils
import app.renlevia.RenleViaApi
import app.notification.ConnectionStatus
import app.notification.NotificationHelper
import app.util.Logger
import app.util.Outcome
import analytics.AnalyticsRepository
import app.model.ChatEntity
import app.model.MeetingDeletedEvent
import app.model.MediaEntity
import app.model.MessageEntity
import app.model.ReceiptEntity
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import com.google.gson.JsonObject

/**
 * Thin adapter over RenleViaApi that adds logging and analytics, and wraps one call in an
 * Outcome flow. Most results are returned exactly as the connector gives them.
 */
class MeetingRepositoryImpl(
    private val renleVia: RenleViaApi,
    private val profile: Profile,
    private val extensions: ConcurrentHashMap<String, Extension>,
    private val app: App,
    private val displayName: String?,
    private val commonNotificationsManager: NotificationHelper,
    private val timeUtils: TimeUtils,
    private val meetingUtils: MeetingUtils,
    connectionStatus: ConnectionStatus,
    credentialsCrypto: CredentialVault,
    private val analyticsRepository: AnalyticsRepository
) : MeetingRepository2 {

    override fun getServerUrl(): String = profile.getName()

    override fun getDeviceId(): String? = profile.getTenantCode()

    override fun isLoggedIn(): Boolean {
        // The result comes only from app.isNetworkAvailable(), so it reflects network
        // reachability; no profile or token is consulted.
        return app.isNetworkAvailable()
    }

    override suspend fun loadAccount(): CalendarUriResult? {
        return renleVia.getCalendarURI()
    }

    override fun getEventStream(): Flow<ChatEntity> = renleVia.getChatEventsFlow()
    override fun getCallHistory(): Flow<ReceiptEntity> = renleVia.getMeetingEvents()
    override fun getFavorites(): Flow<MeetingDeletedEvent> = renleVia.getMeetingDeletedEvents()
    override fun getPresenceUpdates(): Flow<MediaEntity> = renleVia.getCallStatusEvents()
    override fun getRecentItems(): Flow<MessageEntity> = renleVia.getMessageEvents()
    override fun getPreferencesStore(): TimeUtils = timeUtils
    /**
     * A null displayName becomes an empty string, so callers never receive null.
     */
    override fun getDisplayName(): String = displayName ?: ""
    override fun attachFragment(fragment: Fragment) {
        meetingUtils.attachFragment(fragment)
    }

    override fun logEvent(meetingId: String) {
        // Only the notification helper is called, keyed by meetingId; the cancellation is
        // dispatched asynchronously and this method returns without waiting.
        commonNotificationsManager.cancelSmsNotificationAsync(meetingId)
    }

    override suspend fun inviteParticipants(meetingId: String, participants: List<RequestParticipant>) {
        Logger.d("MeetingRepository", "addParticipantMulti")
        renleVia.addParticipantMulti(meetingId, participants)
    }

    override suspend fun scheduleMeeting(
        name: String,
        duration: Int?,
        hostName: String,
        hostEmail: String,
        hostPhone: String,
        hostId: String,
        reminderType: Int,
        reminderDuration: Int?,
        participants: List<RequestParticipant>,
        timezone: String,
        recurrence: Int,
        start: String,
        end: String
    ): ActionResponse? {
        Logger.d("MeetingRepository", "Analytics: createMeeting")
        // The analytics event is recorded before the request, so it is counted even if
        // createMeeting later throws or returns null.
        analyticsRepository.meetingCreated(reminderType)

        // Arguments are passed positionally in the same order as received; most are Strings, so
        // reordering them would silently swap host fields rather than fail to compile.
        return renleVia.createMeeting(
            name, duration, hostName, hostEmail, hostPhone, hostId, reminderType,
            reminderDuration, participants, timezone, recurrence, start, end)
    }

    override suspend fun updateSettings(meetingId: String, options: JsonObject): CommandResponse? {
        Logger.d("MeetingRepository", "Analytics: updateMeeting")
        analyticsRepository.meetingUpdated()
        // The full options JsonObject goes into debug output, so everything sent in the update
        // appears in the log.
        Logger.d("MeetingRepository", "updateMeeting payload: $options")
        return renleVia.updateMeeting(meetingId, options)
    }

    override suspend fun getConferenceStatus(confId: String): StartMeetingResult? {
        return renleVia.startMeeting(confId)
    }

    override suspend fun getMeetingInfo(confId: String): EndMeetingResult? {
        return renleVia.endMeeting(confId)
    }

    override suspend fun lookupContact(userId: String, handle: String): JoinLinkResult? {
        return renleVia.joinMeetingByNumber(userId, handle)
    }

    override fun getSessionCache(): AnalyticsRepository = analyticsRepository

    override suspend fun fetchMeeting(meetingId: String): MeetingList? {
        return renleVia.getListOfMeetings(meetingId)
    }
    override suspend fun isRegistered(phone: String): Boolean {
        return renleVia.deleteMeeting(phone)
    }
    override fun getUserToken(): String {
        return profile.getExtension()
    }

    override suspend fun getMeetingsList(password: String): List<Did>? {
        return renleVia.getListDid(password)
    }

    override fun getRoomHandle(roomId: String?): Extension? {
        // ConcurrentHashMap rejects null keys with an exception, so the ?.let guard is what turns
        // a null roomId into a null result; an unknown key also yields null.
        return roomId?.let { extensions[roomId] }
    }

    override suspend fun getListOfMeetings(
        listType: ListType,
        searchString: String?,
        createTimeSort: String?,
        titleSort: String?,
        startIndex: String?,
        page: String?
    ): MeetingList? {
        return renleVia.getListOfMeetings(listType, searchString, createTimeSort, titleSort, startIndex, page)
    }

    override suspend fun createMeeting(
        meetingId: String,
        participantId: String?,
        participantType: String?
    ) {
        // participantId and participantType may be null and are forwarded as-is to
        // deleteParticipant; nothing is returned to the caller.
        renleVia.deleteParticipant(meetingId, participantId, participantType)
    }

    override suspend fun observeMeeting(confId: String): Flow<Outcome<MeetingWithParticipants?>> {
        Logger.d("MeetingRepository", "retrieveMeetingWithParticipants: ")
        // channelFlow is cold, so the request runs each time the returned flow is collected, not
        // when observeMeeting is called; each collector gets its own request.
        return channelFlow {
            // Idle(true) is sent first so a collector can show a loading state before the network
            // result arrives; the sequence is Idle then Success, or Idle then Failure.
            send(Outcome.Idle(true))
            try {
                val result = renleVia.getMeetingWithParticipants(confId)
                Logger.d("MeetingRepository", "meetingWithParticipants: $result")
                // A null result from the connector is still sent as Success, so collectors must
                // handle Success(null) separately from Failure.
                send(Outcome.Success(result))
            } catch (e: Exception) {
                e.printStackTrace()
                // Failure carries none of the exception's details; they are only printed through
                // printStackTrace, and the flow completes after this single failure.
                send(Outcome.Failure(""))
            }
        }
    }

    companion object
}
