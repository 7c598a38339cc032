/*
 * Suspends the caller until the reply to one request arrives and returns it as a
 * StartMeetingResult. A ResponseHandler keyed by the request's actionId goes into pendingRequests
 * before the request is sent. When the handler is called, it parses the reply with the Gson it is
 * given and resumes the caller with the value or the JsonSyntaxException. It then removes the
 * request from queuedRequests and pendingRequests either way. A cancelled caller only loses its
 * pendingRequests entry.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.StartMeetingResult
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TAG = "ConnectorWebSocketClient"

suspend fun ConnectorWebSocketClient.enqueueSummary(request: ApiRequest):StartMeetingResult{
    return suspendCancellableCoroutine<StartMeetingResult> { cont ->
        Logger.debug(TAG, "Enqueuing request $request")
        cont.invokeOnCancellation {
            Logger.debug(TAG, "Request with ${request.actionId} cancelled")
            pendingRequests.remove(request.actionId)
        }
        // Add the callback to be invoked when the response is received
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler{
            override fun handleResponse(responseJson: JsonElement,gson: Gson) {
                try {
                    Logger.debug(TAG, "Received json response for ${request.actionId} : $responseJson")
                    val meetingSummaryInfo =
                        gson.fromJson<StartMeetingResult>(responseJson, object : TypeToken<StartMeetingResult>() {}.type)
                    if (cont.isActive) {
                        Logger.debug(TAG, "Coroutine for request with action id : ${request.actionId} is active. Resuming..")
                        cont.resume(meetingSummaryInfo)
                    }
                } catch (parserException: JsonSyntaxException) {
                    Logger.error(TAG, "Unable to convert json response for request with action id : ${request.actionId}")
                    if (cont.isActive) {
                        cont.resumeWithException(parserException)
                    }
                }finally {
                    // This runs after success and after a parse failure alike, so a handled reply
                    // always leaves both collections.
                    Logger.debug(TAG, "Finally removing action with ${request.actionId} from enqueued map")
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }
        // The request is sent only after its handler is registered, so a reply that arrives right
        // away already has a handler under its actionId.
        sendRequest(request)
    }
}
