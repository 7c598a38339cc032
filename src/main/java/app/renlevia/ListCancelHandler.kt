/*
 * Cancellation callback that takes the cause, fits invokeOnCancellation's handler type, and
 * removes the request's response handler from pendingRequests.
 */
package app.renlevia

import api.request.ApiRequest
import app.util.Logger

class ListCancelHandler(val request: ApiRequest, private val client: ConnectorWebSocketClient) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Logger.info("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
        client.pendingRequests.remove(request.actionId)
    }
}
