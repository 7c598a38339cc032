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
import renlevia.ConnectorWebSocketClient.ResponseHandler
import app.meeting.model.ConnectorResponse
import model.MeetingItem
import app.meeting.model.MeetingList
import api.request.ApiRequest
import api.request.GetMeetingRequest
import request.ListMeetingsRequest
import app.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Handles direct communication with the connector backend.
 */
class RenleVia(
    private val client: ConnectorWebSocketClient,
    private val coroutineContext: CoroutineContext = Dispatchers.IO
) {

    suspend fun getMeetingWithParticipants(meetingId: String): ConnectorResponse {
        // The name resolves to the constructor's context (Dispatchers.IO by default), not the
        // caller's, so the request is sent and awaited on that dispatcher.
        return withContext(coroutineContext) {
            // await rethrows whatever meetingFuture throws, including the timeout cancellation and
            // JsonSyntaxException, to the caller of getMeetingWithParticipants.
            val meetingFuture = async {
                meetingFuture(meetingId)
            }
            meetingFuture.await()
        }
    }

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

        // 30000 ms is 30 s; on expiry the continuation is cancelled and
        // TimeoutCancellationException reaches the caller.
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
        val request = ListMeetingsRequest()

        // 30000 ms is 30 s; on expiry the continuation is cancelled and
        // TimeoutCancellationException reaches the caller.
        return withTimeout(30000) {
            suspendCancellableCoroutine<List<MeetingItem>> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                // On timeout or cancellation, drop the handler so a late response for this action
                // id finds nothing to resume.
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                // The handler must be registered before send, or a response arriving straight away
                // would find no entry for its action id.
                client.pendingRequests[request.getActionId()] = object : ResponseHandler {
                    override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                        try {
                            Logger.debug(
                                ConnectorWebSocketClient.TAG,
                                "Received json response for ${request.getActionId()} : $responseJson"
                            )
                            // The anonymous TypeToken subclass keeps the element type MeetingItem
                            // at runtime, which plain List::class would erase.
                            val result: List<MeetingItem> =
                                gson.fromJson(responseJson, object : TypeToken<List<MeetingItem>>() {}.type)
                            // Once the timeout or a cancel has completed the continuation, the
                            // parsed result is dropped rather than resumed.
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
                            // Runs on success and on parse failure alike, so each action id is
                            // answered at most once and later replies with that id are not routed
                            // here.
                            client.queuedRequests.remove(request)
                            client.pendingRequests.remove(request.getActionId())
                        }
                    }
                }
                // Sent only after the cancellation hook and the handler are in place.
                client.send(request)
            }
        }
    }

    /**
     * Shared by meetingFuture: wires one ConnectorResponse request into the client's pending map,
     * then sends it.
     */
    private fun meetingEnqueue(
        client: ConnectorWebSocketClient,
        request: ApiRequest,
        continuation: CancellableContinuation<ConnectorResponse>
    ) {
        Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
        // Removes only the pending handler; queuedRequests is cleared in the handler's finally
        // block.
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
                    val result: ConnectorResponse =
                        gson.fromJson(responseJson, object : TypeToken<ConnectorResponse>() {}.type)
                    // Skips resuming a continuation already ended by the 30 s timeout or by
                    // cancellation.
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
                    // Only JsonSyntaxException is turned into a failed result; any other exception
                    // leaves handleResponse, though finally still cleans up.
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
        // Sent last so the handler and cancellation hook exist before any response can arrive.
        client.send(request)

    }


    /**
     * Same flow as listFuture, but parses the reply as a MeetingList and takes the client as a
     * parameter.
     */
    private suspend fun enqueueResponse(client: ConnectorWebSocketClient, request: ApiRequest): MeetingList {
        return withTimeout(30000) {
            suspendCancellableCoroutine<MeetingList> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                // On the 30 s timeout or a cancel, the pending handler is removed so a late reply
                // is ignored.
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                // Registered before send so an immediate reply finds its handler.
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
                client.send(request)
            }
        }
    }

    /**
     * Same flow as enqueueResponse: a 30 s wait for one MeetingList reply keyed by the request's
     * action id.
     */
    private suspend fun enqueueRetry(client: ConnectorWebSocketClient, request: ApiRequest): MeetingList {
        return withTimeout(30000) {
            suspendCancellableCoroutine<MeetingList> { continuation ->
                Logger.debug(ConnectorWebSocketClient.TAG, "Enqueuing request $request")
                continuation.invokeOnCancellation {
                    Logger.debug(ConnectorWebSocketClient.TAG, "Request with ${request.getActionId()} cancelled")
                    client.pendingRequests.remove(request.getActionId())
                }
                // Registered before send so an immediate reply finds its handler.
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
                            // Cleanup happens whether parsing succeeded or failed.
                            client.queuedRequests.remove(request)
                            client.pendingRequests.remove(request.getActionId())
                        }
                    }
                }
                client.send(request)
            }
        }
    }
}
