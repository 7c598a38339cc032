/*
 * A reusable cancellation callback that logs and forgets the pending handler for one request's
 * actionId.
 */
package app.renlevia

import app.util.Logger
import api.request.ApiRequest

private class EnqueueJsonRetryCancelListener(private val request: ApiRequest,
                                             private val connector: ConnectorWebSocketClient) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        onCancel(cause)
    }

    fun onCancel(cause: Throwable?) {
        Logger.debug("ConnectorWebSocketClient", "Request with ${request.actionId} cancelled")
        connector.pendingRequests.remove(request.actionId)
    }
}
