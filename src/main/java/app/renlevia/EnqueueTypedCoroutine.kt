/*
 * Sends an ApiRequest and suspends until the reply for its actionId has been converted into
 * EndMeetingResult. The handler stored in pendingRequests parses the JSON with Gson. It resumes
 * the caller with the result or with the JsonSyntaxException, then removes the request from
 * queuedRequests and pendingRequests. There is no timeout; cancelling the caller removes the
 * handler.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.EndMeetingResult
import app.util.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

suspend fun ConnectorWebSocketClient.enqueueTypedRequest(request: ApiRequest): EndMeetingResult =
    suspendCancellableCoroutine { cont ->
        Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
        cont.invokeOnCancellation {
            Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
            // Only pendingRequests is touched here; queuedRequests keeps the request.
            pendingRequests.remove(request.actionId)
        }
        // The handler is registered before sendRequest, so it is already in the map when the
        // request leaves.
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
            override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                try {
                    Logger.info(
                        "ConnectorWebSocketClient",
                        "Received json response for ${request.actionId} : $responseJson"
                    )
                    val meeting = gson.fromJson<EndMeetingResult>(
                        responseJson,
                        object : TypeToken<EndMeetingResult>() {}.type
                    )
                    // This guard avoids resuming a continuation that was cancelled earlier.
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
                        // The parse failure is rethrown to the caller of enqueueTypedRequest.
                        cont.resumeWithException(e)
                    }
                } finally {
                    Logger.info("ConnectorWebSocketClient", "Finally removing action with ${request.actionId} from enqueued map")
                    // The finally block clears both collections whatever the conversion outcome.
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }
        sendRequest(request)
    }
