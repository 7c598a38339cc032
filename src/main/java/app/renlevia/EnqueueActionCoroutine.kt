/*
 * Turns a request and its reply over the connector into one suspending call that returns a parsed
 * ActionResponse. enqueueAction builds a one-shot helper. Its enqueue puts a response handler into
 * the connector's pendingRequests under the request's actionId, sends the request, then suspends.
 * When the connector calls that handler with the reply JSON, Gson parses it and the waiting
 * coroutine resumes with the result or the parse error.
 */
package app.renlevia

import com.google.gson.reflect.TypeToken
import app.util.Logger
import api.request.ApiRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import app.meeting.model.ActionResponse
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

private class EnqueueActionCoroutine(private val connector: ConnectorWebSocketClient,
                                     private val request: ApiRequest) {

    /**
     * Returns only once the handler stored under actionId is called or the caller is cancelled; a
     * second request with the same actionId overwrites the first one's handler in the map.
     */
    suspend fun enqueue(): ActionResponse {
        return suspendCancellableCoroutine { continuation ->
            Logger.debug("ConnectorWebSocketClient", "Enqueuing request $request")

            // On cancellation only the pendingRequests entry is dropped, so a late reply for this
            // actionId finds no handler.
            continuation.invokeOnCancellation {
                Logger.debug("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                connector.pendingRequests.remove(request.actionId)
            }


            // Stored before sendRequest so that a reply arriving straight after sending already
            // finds its handler.
            connector.pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.debug("ConnectorWebSocketClient", "Received json response for ${request.actionId} : $responseJson")
                        val response = gson.fromJson<ActionResponse>(responseJson, object : TypeToken<ActionResponse>() {}.type)
                        // Guards against resuming a continuation that was cancelled while the
                        // reply was in transit.
                        if (continuation.isActive) {
                            Logger.debug("ConnectorWebSocketClient", "Coroutine for request with action id : ${request.actionId} is active. Resuming..")
                            continuation.resume(response)
                        }
                    } catch (e: JsonSyntaxException) {
                        Logger.error("ConnectorWebSocketClient", "Unable to convert json response for request with action id : ${request.actionId}")
                        if (continuation.isActive) continuation.resumeWithException(e)
                    } finally {
                        Logger.debug("ConnectorWebSocketClient", "Finally removing action with ${request.actionId} from enqueued map")
                        connector.queuedRequests.remove(request)
                        connector.pendingRequests.remove(request.actionId)
                    }
                }
            }

            connector.sendRequest(request)
        }
    }
}

suspend fun ConnectorWebSocketClient.enqueueAction(request: ApiRequest): ActionResponse =
    EnqueueActionCoroutine(this, request).enqueue()
