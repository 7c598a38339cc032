/*
 * Turns one request and its later JSON reply on ConnectorWebSocketClient into a suspending call
 * that returns a JoinLinkResult. The coroutine suspends, a ResponseHandler is stored in
 * pendingRequests under the request's actionId, and only then is the request sent. When the
 * handler is invoked, it parses the JSON with the Gson it is given. It then resumes the caller
 * with the result or with the parse exception, and removes the request from both queuedRequests
 * and pendingRequests. Cancelling the caller removes only the pendingRequests entry.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.JoinLinkResult
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TAG = "ConnectorWebSocketClient"

suspend fun ConnectorWebSocketClient.enqueueMeetingInfo(request: ApiRequest): JoinLinkResult {
    return suspendCancellableCoroutine<JoinLinkResult> { cont ->
        Logger.debug(TAG, "Enqueuing request $request")
        // On cancellation before a reply, the handler for this actionId is dropped so it does not
        // stay in the map.
        cont.invokeOnCancellation {
            Logger.debug(TAG, "Request with ${request.actionId} cancelled")
            pendingRequests.remove(request.actionId)
        }
        // Add the callback to be invoked when the response is received
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler{
            override fun handleResponse(responseJson: JsonElement,gson: Gson) {
                try {
                    Logger.debug(TAG, "Received json response for ${request.actionId} : $responseJson")
                    val meetingInfo =
                        gson.fromJson<JoinLinkResult>(responseJson, object : TypeToken<JoinLinkResult>() {}.type)
                    // Skips resuming when the caller was cancelled while the reply was on its way.
                    if (cont.isActive) {
                        Logger.debug(TAG, "Coroutine for request with action id : ${request.actionId} is active. Resuming..")
                        cont.resume(meetingInfo)
                    }
                } catch (parserException: JsonSyntaxException) {
                    Logger.error(TAG, "Unable to convert json response for request with action id : ${request.actionId}")
                    if (cont.isActive) {
                        cont.resumeWithException(parserException)
                    }
                }finally {
                    Logger.debug(TAG, "Finally removing action with ${request.actionId} from enqueued map")
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }

        sendRequest(request)
    }
}
