/*
 * Wraps a request sent over the connector as a suspending call whose reply is parsed into
 * DeleteMeeting. enqueueStatus creates a one-shot helper. Its enqueue registers a handler in
 * pendingRequests under the request's actionId, calls sendRequest, and suspends until that handler
 * runs. The handler parses the JSON with Gson and resumes the coroutine, or resumes it with the
 * parse error. It then removes the request from queuedRequests and pendingRequests; cancellation
 * removes only the pendingRequests entry.
 */
package app.renlevia

import com.google.gson.reflect.TypeToken
import app.util.Logger
import api.request.ApiRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import app.meeting.model.DeleteMeeting
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

private class EnqueueStatusCoroutine(private val connector: ConnectorWebSocketClient,
                                     private val request: ApiRequest) {

    /**
     * The handler map is the only link between the outgoing request and this coroutine; the
     * connector must invoke the stored handler for it to finish.
     */
    suspend fun enqueue(): DeleteMeeting {
        return suspendCancellableCoroutine { continuation ->
            Logger.debug("ConnectorWebSocketClient", "Enqueuing request $request")

            continuation.invokeOnCancellation {
                Logger.debug("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                connector.pendingRequests.remove(request.actionId)
            }


            // Placing the handler before sending avoids losing a reply that comes back before this
            // block finishes.
            connector.pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.debug("ConnectorWebSocketClient", "Received json response for ${request.actionId} : $responseJson")
                        val response = gson.fromJson<DeleteMeeting>(responseJson, object : TypeToken<DeleteMeeting>() {}.type)
                        // Prevents resuming after the caller has already been cancelled.
                        if (continuation.isActive) {
                            Logger.debug("ConnectorWebSocketClient", "Coroutine for request with action id : ${request.actionId} is active. Resuming..")
                            continuation.resume(response)
                        }
                    } catch (e: JsonSyntaxException) {
                        Logger.error("ConnectorWebSocketClient", "Unable to convert json response for request with action id : ${request.actionId}")
                        if (continuation.isActive) continuation.resumeWithException(e)
                    } finally {
                        // Both the success and syntax-error paths end here.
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

suspend fun ConnectorWebSocketClient.enqueueStatus(request: ApiRequest): DeleteMeeting =
    EnqueueStatusCoroutine(this, request).enqueue()
