package app.renlevia

import api.request.ApiRequest
import model.StartMeetingResult
import app.util.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import vh.f_2
import vh.l_2
import vh.u_2

/**
 * Works like the other enqueue functions but is bounded. If no response arrives within 30000 ms
 * (30 s), the call fails with a TimeoutCancellationException.
 */
suspend fun ConnectorWebSocketClient.enqueueBlockingRequest(request: ApiRequest): StartMeetingResult =
    withTimeout(30000L) {
        suspendCancellableCoroutine { cont ->
            Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
            cont.invokeOnCancellation {
                Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                pendingRequests.remove(request.actionId)
            }
            pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: l_2, gson: f_2) {
                    try {
                        Logger.info(
                            "ConnectorWebSocketClient",
                            "Received json response for ${request.actionId} : $responseJson"
                        )
                        val meeting = gson.l<StartMeetingResult>(
                            responseJson,
                            object : TypeToken<StartMeetingResult>() {}.type
                        )
                        // A response that races the timeout finds the continuation inactive, so
                        // its result is dropped.
                        if (cont.isActive) {
                            Logger.info(
                                "ConnectorWebSocketClient",
                                "Coroutine for request with action id : ${request.actionId} is active. Resuming.."
                            )
                            cont.resume(meeting)
                        }
                    } catch (e: u_2) {
                        Logger.error(
                            "ConnectorWebSocketClient",
                            "Unable to convert json response for request with action id : ${request.actionId}"
                        )
                        if (cont.isActive) {
                            cont.resumeWithException(e)
                        }
                    } finally {
                        Logger.info("ConnectorWebSocketClient", "Finally removing action with ${request.actionId} from enqueued map")
                        queuedRequests.remove(request)
                        pendingRequests.remove(request.actionId)
                    }
                }
            }
            // Sent only after registration, so the reply cannot arrive before its handler exists.
            sendRequest(request)
        }
    }
