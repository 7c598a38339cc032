/*
 * Registers a handler for the request's actionId in pendingRequests, sends the request, and
 * suspends until that handler converts the reply into CalendarUriResult with Gson. The handler
 * either resumes the caller with the model or passes it the JsonSyntaxException. Either way it
 * clears the request from queuedRequests and pendingRequests. No time limit applies, so the wait
 * ends only through a reply or through cancellation.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.CalendarUriResult
import app.util.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

/**
 * Suspends until the CalendarUriResult for this actionId has been converted. Cancelling the caller
 * detaches the handler.
 */
suspend fun ConnectorWebSocketClient.enqueueModelRequest(request: ApiRequest): CalendarUriResult =
    suspendCancellableCoroutine { cont ->
        Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
        cont.invokeOnCancellation {
            Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
            // This path removes only the handler, not the entry in queuedRequests.
            pendingRequests.remove(request.actionId)
        }
        // The map is keyed by actionId. Storing the handler before sendRequest means it is in
        // place when the request is sent.
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
            override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                try {
                    Logger.info(
                        "ConnectorWebSocketClient",
                        "Received json response for ${request.actionId} : $responseJson"
                    )
                    val meeting = gson.fromJson<CalendarUriResult>(
                        responseJson,
                        object : TypeToken<CalendarUriResult>() {}.type
                    )
                    // The continuation is resumed only while it is still active, because a
                    // continuation that was already cancelled may not be resumed again.
                    if (cont.isActive) {
                        Logger.info(
                            "ConnectorWebSocketClient",
                            "Coroutine for request with action id : ${request.actionId} is active. Resuming.."
                        )
                        cont.resume(meeting)
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error(
                        "ConnectorWebSocketClient",
                        "Unable to convert json response for request with action id : ${request.actionId}"
                    )
                    if (cont.isActive) {
                        // The caller sees this as the exception thrown by enqueueModelRequest.
                        cont.resumeWithException(e)
                    }
                } finally {
                    Logger.info(
                        "ConnectorWebSocketClient",
                        "Finally removing action with ${request.actionId} from enqueued map"
                    )
                    // This finally block runs after success and after a conversion error alike, so
                    // both collections are cleaned up even if the caller has left.
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }
        // The request is sent last, after the handler and the cancellation callback are in place.
        sendRequest(request)
    }
