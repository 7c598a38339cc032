/*
 * Bridges one connector request into a suspending call. The coroutine registers a handler under
 * the request's actionId and sends the request. It resumes when that handler receives the matching
 * response.
 */
package app.renlevia

import api.request.ApiRequest
import app.meeting.model.Did
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the response for this request's actionId arrives, parsed as a list of DIDs through
 * ListTypeToken; cancelling removes the handler through ListCancelHandler.
 */
suspend fun ConnectorWebSocketClient.enqueueList(request: ApiRequest): List<Did> =
    suspendCancellableCoroutine { cont ->
        Logger.info("ConnectorWebSocketClient", "Enqueuing request $request")
        // Installed before sending, so a cancel at any point removes the pending handler.
        cont.invokeOnCancellation(ListCancelHandler(request, this))
        // Keyed by actionId, so a second request with the same id replaces this handler.
        pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
            override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                try {
                    Logger.info("ConnectorWebSocketClient", "Received json response for ${request.actionId} : $responseJson")
                    // The token carries the generic List<Did> type, which erasure would otherwise
                    // lose.
                    val dids = gson.fromJson<List<Did>>(responseJson, ListTypeToken().type)
                    // A response that arrives after cancellation resumes nothing.
                    if (cont.isActive) {
                        cont.resume(dids)
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error("ConnectorWebSocketClient", "Unable to convert json response for request with action id : ${request.actionId}")
                    if (cont.isActive) {
                        cont.resumeWithException(e)
                    }
                } finally {
                    // Runs after success or failure, so a handled request leaves no entry in
                    // either collection.
                    queuedRequests.remove(request)
                    pendingRequests.remove(request.actionId)
                }
            }
        }
        // Sent last, so even a fast response finds its handler registered.
        sendRequest(request)
    }
