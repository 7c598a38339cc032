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
import app.meeting.model.LoadAccountResult
import app.meeting.model.MeetingList
import app.meeting.model.MeetingSummary
import app.meeting.model.MeetingWithParticipants
import app.meeting.model.StartMeetingResult
import app.meeting.util.MeetingUtils
import app.renlevia.RenleVia2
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
import kotlinx.coroutines.flow.v_2
import vh.o_2

/**
 * Thin adapter over RenleVia2 that adds logging and analytics, and wraps one call in an
 * Outcome flow. Most results are returned exactly as the connector gives them.
 */
class MeetingRepositoryImpl(
    private val renleVia: RenleVia2,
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

    override val serverUrl: String
        get() = profile.getName()

    override val deviceId: String?
        get() = profile.getTenantCode()

    override fun isLoggedIn(): Boolean {
        // Logged-in state here reflects only network availability.
        return app.isNetworkAvailable()
    }

    override suspend fun loadAccount(): LoadAccountResult {
        return renleVia.loadAccount()
    }

    /**
     * These streams come straight from the connector, with no buffering or mapping added here.
     */
    override fun getEventStream(): v_2<ChatEntity> = renleVia.getChatEvents()
    override fun getCallHistory(): v_2<ReceiptEntity> = renleVia.getMeetingEvents()
    override fun getFavorites(): v_2<MeetingDeletedEvent> = renleVia.getParticipantEvents()
    override fun getPresenceUpdates(): v_2<MediaEntity> = renleVia.getCallStatusEvents()
    override fun getRecentItems(): v_2<MessageEntity> = renleVia.getErrorEvents()
    override fun getPreferencesStore(): TimeUtils = timeUtils
    /**
     * A null display name becomes an empty string, so callers never receive null.
     */
    override fun getDisplayName(): String = displayName ?: ""
    override fun attachFragment(fragment: Fragment) {
        meetingUtils.attachFragment(fragment)
    }

    override fun logEvent(meetingId: String) {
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
    ): ActionResponse {
        Logger.d("MeetingRepository", "Analytics: createMeeting")
        // Analytics are recorded before the connector call, so the event is logged even if
        // creation then fails or throws.
        analyticsRepository.logMeetingCreated(reminderType)

        return renleVia.createMeeting(
            name, duration, hostName, hostEmail, hostPhone, hostId, reminderType,
            reminderDuration, participants, timezone, recurrence, start, end)
    }

    override suspend fun updateSettings(meetingId: String, options: o_2): CommandResponse {
        Logger.d("MeetingRepository", "Analytics: updateMeeting")
        // As with creation, the update is counted before the request is sent, whatever its
        // outcome.
        analyticsRepository.logMeetingUpdated()
        Logger.d("MeetingRepository", "updateMeeting payload: $options")
        return renleVia.updateMeeting(meetingId, options)
    }

    override suspend fun getConferenceStatus(confId: String): StartMeetingResult {
        return renleVia.startMeeting(confId)
    }

    override suspend fun getMeetingInfo(confId: String): EndMeetingResult {
        return renleVia.endMeeting(confId)
    }

    override suspend fun lookupContact(userId: String, handle: String): JoinLinkResult {
        return renleVia.lookupContact(userId, handle)
    }

    override val sessionCache: AnalyticsRepository
        get() = analyticsRepository

    override suspend fun fetchMeeting(meetingId: String): MeetingList {
        return renleVia.fetchMeeting(meetingId)
    }
    override suspend fun isRegistered(phone: String): Boolean {
        return renleVia.isRegistered(phone)
    }
    override fun getUserToken(): String {
        return profile.getExtension()
    }

    override suspend fun getMeetingsList(password: String): List<MeetingSummary> {
        return renleVia.getMeetingsList(password)
    }

    override fun getRoomHandle(roomId: String?): Extension? {
        // The null check is needed because ConcurrentHashMap rejects null keys. A null or unknown
        // roomId yields null.
        return roomId?.let { extensions[roomId] }
    }

    override suspend fun searchMeetings(
        listType: ListType,
        searchString: String,
        createTimeSort: String,
        titleSort: String,
        startIndex: String,
        page: String
    ): MeetingList {
        return renleVia.getListOfMeetings(listType, searchString, createTimeSort, titleSort, startIndex, page)
    }

    override suspend fun createMeeting(
        meetingId: String,
        participantId: String,
        participantType: String
    ) {
        renleVia.deleteParticipant(meetingId, participantId, participantType)
    }

    override suspend fun retrieveMeetingWithParticipants(confId: String): Flow<Outcome<MeetingWithParticipants?>> {
        Logger.d("MeetingRepository", "retrieveMeetingWithParticipants: ")
        // Cold flow: each collection runs the fetch again. Collectors always see Idle(true) first,
        // then exactly one Success or Failure, and the flow then completes.
        return channelFlow {
            send(Outcome.Idle(true))
            try {
                val result = renleVia.retrieveMeetingWithParticipants(confId)
                Logger.d("MeetingRepository", "meetingWithParticipants: $result")
                // The result may be null, and a null result is still sent as Success.
                send(Outcome.Success(result))
            } catch (e: Exception) {
                e.printStackTrace()
                send(Outcome.Failure(""))
            }
        }
    }

    companion object
}
