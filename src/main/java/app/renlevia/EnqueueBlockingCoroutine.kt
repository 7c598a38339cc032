/*
 * Sends an ApiRequest through the connector client and suspends for up to 30 seconds until the
 * reply arrives as LicenseInfo. A handler stored in pendingRequests under the request's actionId
 * does the conversion with Gson. It then resumes the caller with the result or with the conversion
 * error. The reply path, cancellation and timeout all remove the actionId entry from
 * pendingRequests.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.LicenseInfo
import app.util.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

suspend fun ConnectorWebSocketClient.enqueueBlockingRequest(request: ApiRequest): LicenseInfo =
    withTimeout(30000L) {
        suspendCancellableCoroutine { cont ->
            Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
            cont.invokeOnCancellation {
                Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
                // Only the response handler is dropped on this path; queuedRequests is left as it
                // is.
                pendingRequests.remove(request.actionId)
            }
            // The handler is stored before sendRequest, so it is already in the map when the
            // request goes out.
            pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.info(
                            "ConnectorWebSocketClient",
                            "Received json response for ${request.actionId} : $responseJson"
                        )
                        val meeting = gson.fromJson<LicenseInfo>(
                            responseJson,
                            object : TypeToken<LicenseInfo>() {}.type
                        )
                        // A continuation can be resumed only once. The check skips resuming when a
                        // timeout or cancellation has already ended the wait.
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
                        // An exception other than JsonSyntaxException is not caught here, so the
                        // caller keeps waiting until the 30-second timeout.
                        if (cont.isActive) {
                            cont.resumeWithException(e)
                        }
                    } finally {
                        Logger.info("ConnectorWebSocketClient", "Finally removing action with ${request.actionId} from enqueued map")
                        // Runs whether conversion succeeded or threw, so both collections are
                        // cleared even when no caller is waiting any more.
                        queuedRequests.remove(request)
                        pendingRequests.remove(request.actionId)
                    }
                }
            }
            sendRequest(request)
        }
    }
