/*
 * Gives a suspending request call over the connector that resolves to a CommandResponse.
 * enqueueCommand wraps the request in a single-use helper that registers a reply handler in
 * pendingRequests keyed by actionId, then sends the request and suspends. The connector later
 * calls the handler with JSON, which Gson maps to CommandResponse. Cancellation removes the
 * handler, and once the reply is handled the request is dropped from both queuedRequests and
 * pendingRequests.
 */
package app.renlevia

import com.google.gson.reflect.TypeToken
import app.util.Logger
import api.request.ApiRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import app.meeting.model.CommandResponse
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

private class EnqueueCommandCoroutine(private val connector: ConnectorWebSocketClient,
                                      private val request: ApiRequest) {

    /**
     * The result comes only from the handler below; nothing here times out, so the call waits
     * until a reply arrives or the coroutine is cancelled.
     */
    suspend fun enqueue(): CommandResponse {
        return suspendCancellableCoroutine { continuation ->
            Logger.debug("ConnectorWebSocketClient", "Enqueuing request $request")

            continuation.invokeOnCancellation {
                Logger.debug("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                connector.pendingRequests.remove(request.actionId)
            }


            // Keyed by actionId, so the connector must route each reply by that same id for this
            // coroutine to resume.
            connector.pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.debug("ConnectorWebSocketClient", "Received json response for ${request.actionId} : $responseJson")
                        val response = gson.fromJson<CommandResponse>(responseJson, object : TypeToken<CommandResponse>() {}.type)
                        // A reply that arrives after cancellation is still parsed, but its result
                        // is discarded here.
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

suspend fun ConnectorWebSocketClient.enqueueCommand(request: ApiRequest): CommandResponse =
    EnqueueCommandCoroutine(this, request).enqueue()
