/*
 * Declares the connector's operations for the repositories. Requests with one answer are suspend
 * functions. Events the connector pushes come as Flows. Listeners follow the socket's state.
 * Nullable results leave room for an absent answer.
 */
package app.renlevia

import app.meeting.RequestParticipant
import app.meeting.list.ListType
import app.meeting.model.ActionResponse
import app.meeting.model.CalendarUriResult
import app.meeting.model.CommandResponse
import app.meeting.model.Did
import app.meeting.model.EndMeetingResult
import app.meeting.model.JoinLinkResult
import app.meeting.model.LicenseInfo
import app.meeting.model.MeetingList
import app.meeting.model.MeetingWithParticipants
import app.meeting.model.StartMeetingResult
import app.model.ChatEntity
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.model.ReceiptEntity
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow

/**
 * The meeting connector as the repositories see it; RenleVia implements it over ConnectorWebSocketClient.
 */
interface RenleViaApi {

    /**
     * Carries meeting_updated events, the type EventParser gives that name.
     */
    fun getMeetingEvents(): Flow<ReceiptEntity>

    /**
     * Carries meeting_deleted events, which hold nothing beyond their type.
     */
    fun getMeetingDeletedEvents(): Flow<MeetingDeletedEvent>

    /**
     * MediaEntity is EventParser's type for meeting_created.
     */
    fun getCallStatusEvents(): Flow<MediaEntity>

    /**
     * MessageEntity is EventParser's type for meeting_started.
     */
    fun getMessageEvents(): Flow<MessageEntity>

    /**
     * ChatEntity is EventParser's type for meeting_ended.
     */
    fun getChatEventsFlow(): Flow<ChatEntity>

    /**
     * This overload takes separate filters; the other takes one query string, such as a
     * MeetingList link holds.
     */
    suspend fun getListOfMeetings(
        listType: ListType,
        filterQuery: String?,
        filterDateRange: String?,
        startDate: String?,
        endDate: String?,
        userId: String?
    ): MeetingList?

    suspend fun getListOfMeetings(query: String): MeetingList?

    suspend fun updateMeeting(id: String, update: JsonObject): CommandResponse?

    suspend fun deleteParticipant(room: String, id: String?, email: String?)

    /**
     * Adds every participant in the list to the room in one call.
     */
    suspend fun addParticipantMulti(room: String, participants: List<RequestParticipant>)

    suspend fun getCalendarURI(): CalendarUriResult?

    suspend fun startMeeting(id: String): StartMeetingResult?

    suspend fun endMeeting(id: String): EndMeetingResult?

    suspend fun deleteMeeting(id: String): Boolean

    /**
     * All arguments are required except tenantId, duration and isRecurrent, which may be null.
     */
    suspend fun createMeeting(
        name: String,
        tenantId: Int?,
        pin: String,
        dateTime: String,
        ownerExt: String,
        alias: String,
        duration: Int?,
        isRecurrent: Int?,
        participants: List<RequestParticipant>,
        description: String,
        calendarType: Int,
        calendarUri: String,
        currentZoneDateTime: String
    ): ActionResponse?

    suspend fun joinMeetingByNumber(publicNumber: String, userId: String): JoinLinkResult?

    suspend fun getMeetingWithParticipants(id: String): MeetingWithParticipants?

    /**
     * The meeting service's licence answer; blocks the calling thread.
     */
    fun getLicenseInfo(): LicenseInfo?

    suspend fun getListDid(ownerID: String): List<Did>?

    fun addConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener)

    /**
     * Takes a listener passed earlier to addConnectionStateListener.
     */
    fun removeConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener)
}
