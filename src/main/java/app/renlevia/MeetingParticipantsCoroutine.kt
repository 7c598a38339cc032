/*
 * Fetches the participant list for a meeting through the RenleVia instance's
 * connectorWebSocketClient and waits at most 30 seconds for the reply. A ListParticipantRequest is
 * built from the meeting id. A ResponseHandler keyed by its actionId goes into the connector's
 * pendingRequests before the request is sent. When the handler runs, it parses the JSON into a
 * List<ParticipantInfo>, resumes the caller with that list or the parse exception, and removes the
 * request from both connector collections. A timeout or cancellation removes only the
 * pendingRequests entry.
 */
package app.renlevia

import api.request.ListParticipantRequest
import app.meeting.model.ParticipantInfo
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

private const val TAG = "ConnectorWebSocketClient"

suspend fun RenleVia.meeting_participants(meetingId: String): List<ParticipantInfo> {
    // The client is read once, so registration, cleanup and sending all use the same client
    // instance.
    val connector = connectorWebSocketClient
    val request = ListParticipantRequest(meetingId)
    // After 30000 ms the inner suspension is cancelled, which runs the invokeOnCancellation block,
    // and the caller gets a TimeoutCancellationException.
    return withTimeout(30000L) {
        suspendCancellableCoroutine<List<ParticipantInfo>> { cont ->
            Logger.debug(TAG, "Enqueuing request $request")
            cont.invokeOnCancellation {
                Logger.debug(TAG, "Request with ${request.actionId} cancelled")
                connector.pendingRequests.remove(request.actionId)
            }
            // Add the callback to be invoked when the response is received
            connector.pendingRequests[request.actionId] = object : ConnectorWebSocketClient.ResponseHandler {
                override fun handleResponse(responseJson: JsonElement, gson: Gson) {
                    try {
                        Logger.debug(TAG, "Received json response for ${request.actionId} : $responseJson")
                        val participantInfoList =
                            gson.fromJson<List<ParticipantInfo>>(responseJson, object : TypeToken<List<ParticipantInfo>>() {}.type)
                        if (cont.isActive) {
                            Logger.debug(TAG, "Coroutine for request with action id : ${request.actionId} is active. Resuming..")
                            cont.resume(participantInfoList)
                        }
                    } catch (parserException: JsonSyntaxException) {
                        Logger.error(TAG, "Unable to convert json response for request with action id : ${request.actionId}")
                        if (cont.isActive) {
                            cont.resumeWithException(parserException)
                        }
                    } finally {
                        Logger.debug(TAG, "Finally removing action with ${request.actionId} from enqueued map")
                        connector.queuedRequests.remove(request)
                        connector.pendingRequests.remove(request.actionId)
                    }
                }
            }
            connector.sendRequest(request)
        }
    }
}
