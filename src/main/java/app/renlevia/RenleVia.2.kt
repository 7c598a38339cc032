package app.renlevia

import api.request.AddParticipantMultiRequest
import api.request.CalendarUriMethod
import api.request.CreateMeetingRequest
import api.request.DeleteMeetingRequest
import api.request.DeleteParticipantRequest
import api.request.EndMeetingRequest
import api.request.JoinByNumberRequest
import api.request.LicenseInfoMethod
import api.request.ListDidRequest
import api.request.ListMeetingsRequest
import api.request.StartMeetingRequest
import api.request.UpdateMeetingRequest
import app.meeting.CreateMeetingPayload
import app.meeting.RequestParticipant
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
import app.renlevia.type.ListType
import app.model.ChatEntity
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.model.ReceiptEntity
import app.util.Logger
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vh.u_2

/**
 * Thin adapter over ConnectorWebSocketClient. Every request method catches u_2, prints the stack
 * trace and reports failure as null, false or nothing. Any other exception reaches the caller.
 */
internal class RenleVia(
    renleViaWebSocketClient: ConnectorWebSocketClient,
) : RenleViaApi {

    private val client = renleViaWebSocketClient

    companion object {
        private const val TAG = "RenleVia"
        /**
         * 30_000 ms, so 30 s. It bounds every request here except getMeetingWithParticipants and
         * getLicenseInfo.
         */
        private const val DEFAULT_TIMEOUT = 30_000L
    }

    override fun getMeetingEvents(): Flow<ReceiptEntity> {
        return client.getScreenEventsFlow()
    }

    override fun getMeetingDeletedEvents(): Flow<MeetingDeletedEvent> {
        return client.getRoomEventsFlow()
    }

    override fun getCallStatusEvents(): Flow<MediaEntity> {
        return client.getMainEventsFlow()
    }

    override fun getMessageEvents(): Flow<MessageEntity> {
        return client.getFileEventsFlow()
    }

    override suspend fun getListOfMeetings(
        listType: ListType,
        filterQuery: String,
        filterDateRange: String,
        startDate: String,
        endDate: String,
        userId: String
    ): MeetingList? {
        return try {
            val payload = ListMeetingsRequest(
                listType,
                filterQuery,
                filterDateRange,
                startDate,
                endDate,
                userId
            )
            // If the response takes longer than 30 s, the wait is cancelled. Only a u_2 is turned
            // into null here.
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueResponse(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun updateMeeting(id: String, update: JsonObject): CommandResponse? {
        Logger.log(TAG, "updateMeeting: $update")
        return try {
            val payload = UpdateMeetingRequest(id, update)

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueCommand(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns Unit, so the caller cannot tell whether the removal failed. Failures are only
     * printed.
     */
    override suspend fun deleteParticipant(room: String, id: String, email: String) {
        try {
            val payload = DeleteParticipantRequest(room, id, email)

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueJson(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
        }
    }

    override suspend fun getListOfMeetings(query: String): MeetingList? {
        return try {
            val payload = ListMeetingsRequest(query)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueResponse(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun addParticipantMulti(room: String, participants: List<RequestParticipant>) {
        Logger.log(TAG, "addParticipantMulti")

        try {
            val participantsList = JsonArray()
            // If a participant has an extension, the email is ignored. A participant with neither
            // is dropped without notice. An empty input list still sends an empty array.
            participants.forEach { participant ->
                if (participant.extension != null)
                    participantsList.add(
                        JsonObject().apply {
                            addProperty("extension", participant.extension)
                            addProperty("role", participant.role)
                        }
                    )
                else if (participant.email != null)
                    participantsList.add(
                        JsonObject().apply {
                            addProperty("email", participant.email)
                            addProperty("role", participant.role)
                        }
                    )
            }

            val payload = AddParticipantMultiRequest(room, participantsList)

            Logger.log(TAG, "request: ${payload}")

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueJson(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
        }
    }

    override suspend fun getCalendarURI(): CalendarUriResult? {
        return try {
            val payload = CalendarUriMethod()
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueModel(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun startMeeting(id: String): StartMeetingResult? {
        return try {
            val payload = StartMeetingRequest(id)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueSummary(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun endMeeting(id: String): EndMeetingResult? {
        return try {
            val payload = EndMeetingRequest(id)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueTyped(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override fun getChatEventsFlow(): Flow<ChatEntity> {
        return client.getNotificationEventsFlow()
    }

    /**
     * True only when the response reports at least one deleted item. For example, deleted=1 gives
     * true, while a null response or deleted=0 gives false.
     */
    override suspend fun deleteMeeting(id: String): Boolean {
        return try {
            val payload = DeleteMeetingRequest(id)

            val response = withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueStatus(payload)
            }

            (response?.deleted ?: 0) > 0

        } catch (e: u_2) {
            e.printStackTrace()
            false
        }
    }

    override suspend fun createMeeting(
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
    ): ActionResponse? {
        // Arguments are passed by position in an order that differs from this method's parameters.
        // Several of them are Strings or Int?, so reordering them still compiles but swaps the
        // values. This is built outside the try, so anything it throws is not caught below.
        val payloadParams = CreateMeetingPayload(
            alias,
            ownerExt,
            isRecurrent,
            name,
            participants,
            pin,
            tenantId,
            duration,
            dateTime,
            description,
            calendarType,
            calendarUri,
            currentZoneDateTime
        )

        return try {
            val payload = CreateMeetingRequest(payloadParams)

            Logger.log(TAG, "createMeetingRequest: ${payload}")

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueAction(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun joinMeetingByNumber(publicNumber: String, userId: String): JoinLinkResult? {
        return try {
            val payload = JoinByNumberRequest(publicNumber, userId)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueMeetingInfo(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun getMeetingWithParticipants(id: String): MeetingWithParticipants? {
        return try {
            // The meeting and its participants are fetched concurrently
            coroutineScope {
                val meetingByIdDeferred = async { client.getMeetingById(id) }
                val participantsDeferred = async { client.getParticipantsByRoom(id) }

                val meetingById = meetingByIdDeferred.await()
                val participants = participantsDeferred.await()

                // Returns a result only when both parts arrived. A meeting without its participant
                // list yields null.
                if (meetingById == null || participants == null)
                    null
                else
                    MeetingWithParticipants(meetingById, participants)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override fun getLicenseInfo(): LicenseInfo? {
        return try {
            val payload = LicenseInfoMethod()
            // Blocks the calling thread until enqueueBlocking returns. No withTimeout wraps it, so
            // the 30 s limit does not apply.
            runBlocking {
                client.enqueueBlocking(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun getListDid(ownerID: String): List<Did>? {
        // A null result means either a caught u_2 or a null from the client. The caller cannot
        // tell which.
        return try {
            val payload = ListDidRequest(ownerID)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueList(payload)
            }
        } catch (e: u_2) {
            e.printStackTrace()
            null
        }
    }

    override fun addConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener) {
        // Registration is forwarded as is. Removal must pass the same listener instance.
        client.addStateListener(socketConnectionStateChangedListener)
    }

    override fun removeConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener) {
        client.removeStateListener(socketConnectionStateChangedListener)
    }
}
