/*
 * Bridges the app's meeting API to a ConnectorWebSocketClient. Each request call builds an
 * ApiRequest, hands it to the client and suspends until a typed result arrives, most of them under
 * a 30 second timeout, while the event getters pass the client's flows straight through. Most
 * calls use the client's own enqueue methods. getMeetingById, listMeetings and both
 * getListOfMeetings overloads instead go through private helpers that put a ResponseHandler into
 * the client's pendingRequests map under the request's action id, send the request, and resume a
 * suspended coroutine once the handler has parsed the reply with Gson. That map and
 * client.queuedRequests are shared with the client, so every helper removes its entry once the
 * reply is handled or the wait is cancelled.
 */
package app.renlevia

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.renlevia.ConnectorWebSocketClient.ResponseHandler
import app.meeting.model.ConnectorResponse
import app.meeting.recurrence.MeetingItem
import app.meeting.model.MeetingList
import api.request.ApiRequest
import api.request.GetMeetingRequest
import api.request.ListMeetingsRequest
import app.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import api.request.AddParticipantMultiRequest
import api.request.CalendarUriMethod
import api.request.CreateMeetingRequest
import api.request.DeleteMeetingRequest
import api.request.DeleteParticipantRequest
import api.request.EndMeetingRequest
import api.request.JoinMeetingRequest
import api.request.LicenseInfoMethod
import api.request.ListDidRequest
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
import app.meeting.model.MeetingWithParticipants
import app.meeting.model.StartMeetingResult
import app.meeting.list.ListType
import app.model.ChatEntity
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.model.ReceiptEntity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Handles direct communication with the connector backend.
 *
 * Thin adapter over ConnectorWebSocketClient. Every request method catches JsonSyntaxException, prints the stack
 * trace and reports failure as null, false or nothing. Any other exception reaches the caller.
 */
class RenleVia(
    private val client: ConnectorWebSocketClient,
    private val coroutineContext: CoroutineContext = Dispatchers.IO
) : RenleViaApi {

    /**
     * The connector under the name that the meeting_participants extension reads.
     */
    internal val connectorWebSocketClient: ConnectorWebSocketClient
        get() = client

    companion object {
        private const val TAG = "RenleVia"
        /**
         * Value in milliseconds: 30_000 means 30 s. The private helpers below use a literal 30000
         * for their own inner timeout, so changing this alone changes only the outer wait. When
         * the two timeouts are nested, the shorter one wins: with 10_000 here, getListOfMeetings
         * fails after 10 s even though enqueueResponse would wait 30 s.
         */
        private const val DEFAULT_TIMEOUT = 30_000L
    }

    /**
     * Returns the client's flow unchanged, with no mapping, filtering or buffering added here. The
     * same holds for the other event getters in this class, so collection behaviour is whatever
     * the client's flows provide.
     */
    override fun getMeetingEvents(): Flow<ReceiptEntity> {
        return client.screenEventsFlow
    }

    override fun getMeetingDeletedEvents(): Flow<MeetingDeletedEvent> {
        return client.roomEventsFlow
    }

    override fun getCallStatusEvents(): Flow<MediaEntity> {
        return client.mainEventsFlow
    }

    override fun getMessageEvents(): Flow<MessageEntity> {
        return client.fileEventsFlow
    }

    /**
     * The arguments go positionally into ListMeetingsRequest. The reply is awaited through the
     * private enqueueResponse helper rather than a client enqueue method, so the parsing and
     * cleanup described there apply to this call.
     */
    override suspend fun getListOfMeetings(
        listType: ListType,
        filterQuery: String?,
        filterDateRange: String?,
        startDate: String?,
        endDate: String?,
        userId: String?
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
            // If the response takes longer than 30 s, the wait is cancelled. Only a JsonSyntaxException is turned
            // into null here.
            withTimeout(DEFAULT_TIMEOUT) {
                enqueueResponse(client, payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The update JSON is logged before it is sent. The result is whatever client.enqueueCommand
     * returns. A timeout surfaces as a TimeoutCancellationException to the caller, because only
     * JsonSyntaxException is caught.
     */
    override suspend fun updateMeeting(id: String, update: JsonObject): CommandResponse? {
        Logger.log(TAG, "updateMeeting: $update")
        return try {
            val payload = UpdateMeetingRequest(id, update)

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueCommand(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The client's reply is discarded, so the caller gets no signal of success. Both id and email
     * are nullable and passed to DeleteParticipantRequest as given.
     */
    override suspend fun deleteParticipant(room: String, id: String?, email: String?) {
        try {
            val payload = DeleteParticipantRequest(room, id, email)

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueJsonRequest(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * The single-query ListMeetingsRequest constructor is used here, but the reply is awaited and
     * parsed exactly as in the other overload.
     */
    override suspend fun getListOfMeetings(query: String): MeetingList? {
        return try {
            val payload = ListMeetingsRequest(query)
            withTimeout(DEFAULT_TIMEOUT) {
                enqueueResponse(client, payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun addParticipantMulti(room: String, participants: List<RequestParticipant>) {
        Logger.log(TAG, "addParticipantMulti")

        try {
            val participantsList = JsonArray()
            // An extension takes precedence over an email. A participant with neither is skipped
            // without notice. Example: three participants, one with both an extension and an
            // email, one with only an email, one with neither, produce two entries. The first
            // entry carries only extension and role.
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

            // If no participant qualifies, an empty JsonArray is still sent.
            val payload = AddParticipantMultiRequest(room, participantsList)

            Logger.log(TAG, "request: ${payload}")

            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueJsonRequest(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the no-argument CalendarUriMethod request. The result type comes from
     * client.enqueueModelRequest.
     */
    override suspend fun getCalendarURI(): CalendarUriResult? {
        return try {
            val payload = CalendarUriMethod()
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueModelRequest(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Starting and ending a meeting use different client enqueue methods, so their results are
     * typed separately as StartMeetingResult and EndMeetingResult.
     */
    override suspend fun startMeeting(id: String): StartMeetingResult? {
        return try {
            val payload = StartMeetingRequest(id)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueSummary(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun endMeeting(id: String): EndMeetingResult? {
        return try {
            val payload = EndMeetingRequest(id)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueTypedRequest(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    override fun getChatEventsFlow(): Flow<ChatEntity> {
        return client.notificationEventsFlow
    }

    /**
     * Reports true only when the reply's deleted count is above zero. A reply with deleted 2 gives
     * true. A null reply, deleted 0 or a caught JsonSyntaxException gives false.
     */
    override suspend fun deleteMeeting(id: String): Boolean {
        return try {
            val payload = DeleteMeetingRequest(id)

            val response = withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueStatus(payload)
            }

            (response?.deleted ?: 0) > 0

        } catch (e: JsonSyntaxException) {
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
        // Arguments are passed positionally, so their order must follow CreateMeetingPayload's
        // constructor, not this method's parameter list. This object is built outside the try, so
        // anything it throws reaches the caller.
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
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The public number and user id go into a JoinMeetingRequest. The result is typed as
     * JoinLinkResult by client.enqueueMeetingInfo.
     */
    override suspend fun joinMeetingByNumber(publicNumber: String, userId: String): JoinLinkResult? {
        return try {
            val payload = JoinMeetingRequest(publicNumber, userId)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueMeetingInfo(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun getMeetingWithParticipants(id: String): MeetingWithParticipants? {
        return try {
            // The meeting and its participants are fetched concurrently
            coroutineScope {
                // Both fetches start before either is awaited, so the total wait is roughly the
                // longer of the two rather than their sum. Inside coroutineScope, a failure in one
                // cancels the other and is rethrown from await. A JsonSyntaxException rethrown
                // this way is caught below and turned into null.
                val meetingByIdDeferred = async { getMeetingById(id) }
                val participantsDeferred = async { meeting_participants(id) }

                val meetingById = meetingByIdDeferred.await()
                val participants = participantsDeferred.await()

                // A result is built only when both parts are present. If either part is null, the
                // whole result is null.
                if (meetingById == null || participants == null)
                    null
                else
                    MeetingWithParticipants(meetingById, participants)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Not a suspend function: runBlocking holds the calling thread until enqueueBlockingRequest
     * returns. No timeout is applied in this method.
     */
    override fun getLicenseInfo(): LicenseInfo? {
        return try {
            val payload = LicenseInfoMethod()
            runBlocking {
                client.enqueueBlockingRequest(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun getListDid(ownerID: String): List<Did>? {
        // A null result means either a caught JsonSyntaxException or a null from the client. The caller cannot
        // tell which.
        return try {
            val payload = ListDidRequest(ownerID)
            withTimeout(DEFAULT_TIMEOUT) {
                client.enqueueList(payload)
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Both listener methods delegate directly to the client's listener registry.
     */
    override fun addConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener) {
        client.addStateListener(socketConnectionStateChangedListener)
    }

    override fun removeConnectionStateListener(socketConnectionStateChangedListener: ConnectorWebSocketClient.StateListener) {
        client.removeStateListener(socketConnectionStateChangedListener)
    }

    /**
     * Runs meetingFuture on the injected context, which is Dispatchers.IO unless the constructor
     * was given another. Unlike the interface methods, nothing is caught here, so a
     * JsonSyntaxException or a timeout reaches the caller.
     */
    suspend fun getMeetingById(meetingId: String): ConnectorResponse {
        return withContext(coroutineContext) {
            val meetingFuture = async {
                meetingFuture(meetingId)
            }
            meetingFuture.await()
        }
    }

    /**
     * Switches to the injected context and awaits listFuture. Exceptions from listFuture are not
     * caught here.
     */
    suspend fun listMeetings(): List<MeetingItem> {
        return withContext(coroutineContext) {
            listFuture()
        }
    }

    /**
     * Sends a GetMeetingRequest through the connector client and suspends until its response arrives,
     * failing when no response comes within 30 seconds.
     */
    private suspend fun meetingFuture(id: String): ConnectorResponse {
        val request = GetMeetingRequest(id)

        return withTimeout(30000) {
            suspendCancellableCoroutine<ConnectorResponse> { continuation ->
                meetingEnqueue(client, request, continuation)
            }
        }
    }

    /**
     * Sends a ListMeetingsRequest through the connector client and suspends until its response arrives,
     * failing when no response comes within 30 seconds.
     */
    private suspend fun listFuture(): List<MeetingItem> {
        // A new request is created on every call. Its action id is the key that links the reply,
        // the handler and the cancellation cleanup below.
        val request = ListMeetingsRequest()

        return withTimeout(30000) {
            suspendCancellableCoroutine<List<MeetingItem>> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                // When the wait ends early, for example at the 30 s timeout, the handler is
                // dropped from pendingRequests. Only pendingRequests is cleared here;
                // queuedRequests is cleared only in the handler's finally block.
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                // The handler is stored before sendRequest is called, so it is already in the map
                // when a reply for this action id comes back.
                client.pendingRequests[request.getActionId()] = object : ResponseHandler {
                    override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                        try {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Received json response for ${request.getActionId()} : $responseJson"
                            )
                            // The anonymous TypeToken subclass keeps the generic List<MeetingItem>
                            // type, which a plain class literal would lose to erasure. Without it,
                            // Gson could not build MeetingItem elements.
                            val result: List<MeetingItem> =
                                gson.fromJson(responseJson, object : TypeToken<List<MeetingItem>>() {}.type)
                            // The continuation can already be finished by a timeout or
                            // cancellation. In that case the parsed result is discarded instead of
                            // being delivered.
                            if (continuation.isActive) {
                                Logger.debug(
                                    ConnectorWebSocketClient.TAG,
                                    "Coroutine for request with action id : ${request.getActionId()} is active. Resuming.."
                                )
                                continuation.resume(result)
                            }
                        } catch (ex: JsonSyntaxException) {
                            // Only JsonSyntaxException is handed to the waiting coroutine. Any
                            // other exception from fromJson leaves the continuation unresumed, so
                            // the wait ends at the 30 s timeout, while the finally block still
                            // clears the entries.
                            Logger.warn(
                                ConnectorWebSocketClient.TAG,
                                "Unable to convert json response for request with action id : ${request.getActionId()}"
                            )
                            if (continuation.isActive) {
                                continuation.resumeWithException(ex)
                            }
                        } finally {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Finally removing action with ${request.getActionId()} from enqueued map"
                            )
                            // The cleanup runs whether parsing succeeded or failed. After it, this
                            // action id has no handler in pendingRequests and the request is gone
                            // from queuedRequests.
                            client.queuedRequests.remove(request)
                            client.pendingRequests.remove(request.getActionId())
                        }
                    }
                }
                // Sending happens inside the suspendCancellableCoroutine block, after the
                // cancellation hook and the handler are both in place.
                client.sendRequest(request)
            }
        }
    }

    /**
     * Does the same registration and parsing as listFuture, but for a single ConnectorResponse. It
     * resumes the continuation supplied by meetingFuture rather than creating one. The client is
     * passed in rather than read from the field, so the handler and cleanup work on whichever
     * client the caller gives.
     */
    private fun meetingEnqueue(
        client: ConnectorWebSocketClient,
        request: ApiRequest,
        continuation: CancellableContinuation<ConnectorResponse>
    ) {
        Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
        // Cancellation comes from meetingFuture's withTimeout. This hook removes only the
        // pendingRequests entry.
        continuation.invokeOnCancellation {
            Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
            client.pendingRequests.remove(request.getActionId())
        }

        client.pendingRequests[request.getActionId()] = object : ResponseHandler {
            override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                try {
                    Logger.debug(
                        ConnectorWebSocketClient.TAG,
                        "Received json response for ${request.getActionId()} : $responseJson"
                    )
                    // The reply is parsed as a whole ConnectorResponse. A reply that does not
                    // match this shape ends in the JsonSyntaxException branch below.
                    val result: ConnectorResponse =
                        gson.fromJson(responseJson, object : TypeToken<ConnectorResponse>() {}.type)
                    if (continuation.isActive) {
                        Logger.debug(
                            ConnectorWebSocketClient.TAG,
                            "Coroutine for request with action id : ${request.getActionId()} is active. Resuming.."
                        )
                        continuation.resume(result)
                    }
                } catch (ex: JsonSyntaxException) {
                    Logger.warn(
                        ConnectorWebSocketClient.TAG,
                        "Unable to convert json response for request with action id : ${request.getActionId()}"
                    )
                    if (continuation.isActive) {
                        continuation.resumeWithException(ex)
                    }
                } finally {
                    Logger.debug(
                        ConnectorWebSocketClient.TAG,
                        "Finally removing action with ${request.getActionId()} from enqueued map"
                    )
                    // Runs after either resume, so a reply is consumed once and both shared maps
                    // lose this request's entries.
                    client.queuedRequests.remove(request)
                    client.pendingRequests.remove(request.getActionId())
                }
            }
        }
        // Once this call has been made, control returns to suspendCancellableCoroutine, which
        // keeps meetingFuture suspended until the handler or the timeout ends the wait.
        client.sendRequest(request)

    }


    /**
     * Registers a handler, sends the request and waits for a MeetingList reply, in the same way as
     * listFuture. Both getListOfMeetings overloads depend on it, so changes to the parsing or
     * cleanup here affect both.
     */
    private suspend fun enqueueResponse(client: ConnectorWebSocketClient, request: ApiRequest): MeetingList {
        // This 30 s limit runs inside the caller's own DEFAULT_TIMEOUT block. Whichever timeout is
        // reached first cancels the wait and triggers the cancellation hook.
        return withTimeout(30000) {
            suspendCancellableCoroutine<MeetingList> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                client.pendingRequests[request.getActionId()] = object : ResponseHandler {
                    override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                        try {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Received json response for ${request.getActionId()} : $responseJson"
                            )
                            // A reply whose JSON does not map to MeetingList resumes the caller
                            // with JsonSyntaxException. getListOfMeetings then turns that into
                            // null.
                            val result: MeetingList =
                                gson.fromJson(responseJson, object : TypeToken<MeetingList>() {}.type)
                            if (continuation.isActive) {
                                Logger.debug(
                                    ConnectorWebSocketClient.TAG,
                                    "Coroutine for request with action id : ${request.getActionId()} is active. Resuming.."
                                )
                                continuation.resume(result)
                            }
                        } catch (ex: JsonSyntaxException) {
                            Logger.warn(
                                ConnectorWebSocketClient.TAG,
                                "Unable to convert json response for request with action id : ${request.getActionId()}"
                            )
                            if (continuation.isActive) {
                                continuation.resumeWithException(ex)
                            }
                        } finally {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Finally removing action with ${request.getActionId()} from enqueued map"
                            )
                            client.queuedRequests.remove(request)
                            client.pendingRequests.remove(request.getActionId())
                        }
                    }
                }
                client.sendRequest(request)
            }
        }
    }

    private suspend fun enqueueRetry(client: ConnectorWebSocketClient, request: ApiRequest): MeetingList {
        return withTimeout(30000) {
            suspendCancellableCoroutine<MeetingList> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                client.pendingRequests[request.getActionId()] = object : ResponseHandler {
                    override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                        try {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Received json response for ${request.getActionId()} : $responseJson"
                            )
                            val result: MeetingList =
                                gson.fromJson(responseJson, object : TypeToken<MeetingList>() {}.type)
                            if (continuation.isActive) {
                                Logger.debug(
                                    ConnectorWebSocketClient.TAG,
                                    "Coroutine for request with action id : ${request.getActionId()} is active. Resuming.."
                                )
                                continuation.resume(result)
                            }
                        } catch (ex: JsonSyntaxException) {
                            Logger.warn(
                                ConnectorWebSocketClient.TAG,
                                "Unable to convert json response for request with action id : ${request.getActionId()}"
                            )
                            if (continuation.isActive) {
                                continuation.resumeWithException(ex)
                            }
                        } finally {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Finally removing action with ${request.getActionId()} from enqueued map"
                            )
                            client.queuedRequests.remove(request)
                            client.pendingRequests.remove(request.getActionId())
                        }
                    }
                }
                client.sendRequest(request)
            }
        }
    }
}
