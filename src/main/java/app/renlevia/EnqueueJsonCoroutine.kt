/*
 * Suspends until the connector hands back the reply for a request and returns that reply as a
 * JsonElement, without mapping it to a model class. The flow is the same: register a handler in
 * pendingRequests under actionId, send, and wait. The handler resumes the coroutine when called,
 * and cancellation or a handled reply removes the entry.
 */
package app.renlevia

import com.google.gson.reflect.TypeToken
import app.util.Logger
import api.request.ApiRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

private class EnqueueJsonCoroutine(private val connector: ConnectorWebSocketClient,
                                   private val request: ApiRequest) {

    /**
     * Gives callers the untyped reply tree so that they can read fields themselves.
     */
    suspend fun enqueue(): JsonElement {
        return suspendCancellableCoroutine { continuation ->
            Logger.debug("ConnectorWebSocketClient", "Enqueuing request $request")

            continuation.invokeOnCancellation {
                Logger.debug("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                connector.pendingRequests.remove(request.actionId)
            }


            // Must be in the map before sendRequest runs, or a fast reply would have nowhere to
            // go.
            connector.pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.debug("ConnectorWebSocketClient", "Received json response for ${request.actionId} : $responseJson")
                        // Deserializing a JsonElement into JsonElement via Gson yields the reply
                        // tree itself.
                        val response = gson.fromJson<JsonElement>(responseJson, object : TypeToken<JsonElement>() {}.type)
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
