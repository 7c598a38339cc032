/*
 * Sends an ApiRequest and suspends, with no time limit, until the handler stored in
 * pendingRequests under its actionId gets the JSON reply. The handler then resumes the caller with
 * that reply as a JsonElement. Cancelling the caller removes the handler. Receiving a reply
 * removes the handler and also takes the request out of queuedRequests.
 */
package app.renlevia

import api.request.ApiRequest
import app.util.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

suspend fun ConnectorWebSocketClient.enqueueJsonRequest(request: ApiRequest): JsonElement =
    suspendCancellableCoroutine { cont ->
        Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
        // With no timeout here, the caller waits until a reply comes or its own scope cancels it.
        cont.invokeOnCancellation {
            Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
            pendingRequests.remove(request.actionId)
        }
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
            override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                try {
                    Logger.info(
                        "ConnectorWebSocketClient",
                        "Received json response for ${request.actionId} : $responseJson"
                    )
                    // Converting a JsonElement through a JsonElement type token gives back the
                    // same tree. A JsonSyntaxException from this call is handled by the catch
                    // below.
                    val meeting = gson.fromJson<JsonElement>(
                        responseJson,
                        object : TypeToken<JsonElement>() {}.type
                    )
                    // Skips the resume if the caller was cancelled first, because a continuation
                    // may be resumed only once.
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
                        // The conversion error becomes the exception thrown out of
                        // enqueueJsonRequest.
                        cont.resumeWithException(e)
                    }
                } finally {
                    Logger.info("ConnectorWebSocketClient", "Finally removing action with ${request.actionId} from enqueued map")
                    // Runs on success or failure, so a handled reply never leaves its entries
                    // behind.
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }
        sendRequest(request)
    }
