/*
 * Fetches info about one message in a chat session and passes the result to the two
 * caller-supplied lambdas instead of handling it here. post() publishes the object on the default
 * EventBus. send must run before any response arrives, because it sets pwActionId, which the
 * callback compares against the response's action id.
 */
package app.chat.actions2

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.PwCommand
import com.zenvavan.glocomgo.pw.PwConnection
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import app.call.ApiRequest
import app.util.Logger
import net.selnedor.response.FetchMessageInfoResponse
import org.greenrobot.eventbus.EventBus

class FetchMessageInfoAction(
    private val sessionId: String,
    private val msgId: String,
    val onMessageInfoSuccessfullyFetched: (messageInfo: FetchMessageInfoResponse) -> Unit,
    val onMessageInfoUnsuccessfullyFetched: (errorMessage: String) -> Unit
) : PwEvents.PwEvent() {
    lateinit var pwActionId: String

    private val callback = object : PwCommand.ResponseListener<FetchMessageInfoResponse> {
        // Transport errors always reach the failure lambda, with the error_fetching_data string.
        override fun onError(e: Throwable?) {
            Logger.debug(TAG, "onError: ${e?.localizedMessage}")
            val errorMessage = App.getInstance().getString(R.string.error_fetching_data)
            onMessageInfoUnsuccessfullyFetched(errorMessage)
        }

        // Null responses and responses with a different action id are dropped. A failed response
        // with any error code other than 1000 calls neither lambda.
        override fun onResult(response: FetchMessageInfoResponse?) {
            Logger.debug(TAG, "onCompleted: $response")
            if (response == null) {
                return
            }
            Logger.debug(TAG, "response.actionId: ${response.getActionId()} vs pwActionId: $pwActionId")
            if (response.getActionId() == pwActionId) {
                if (response.isSuccess()) {
                    Logger.debug(TAG, "Response: $response")
                    onMessageInfoSuccessfullyFetched(response)
                } else if (response.getErrorCode() == 1000) {
                    val errorMessage = App.getInstance().getString(R.string.action_not_yet_supported_breakline)
                    onMessageInfoUnsuccessfullyFetched(errorMessage)
                }
            }
        }
    }

    fun post() = EventBus.getDefault().post(this)

    fun send(connection: PwConnection?) {
        Logger.debug(TAG, "fetchMessageInfo: $sessionId, msgId: $msgId")
        if (connection == null) {
            return
        }

        // Appending msgId gives each message its own id: msgId 42 yields
        // CHAT_ACTION_MESSAGE_INFO42. A response for a different message then fails the check in
        // onResult.
        pwActionId = "CHAT_ACTION_MESSAGE_INFO$msgId"

        val pwAction = ApiRequest("chat_action_message_info")
        pwAction.params().addProperty("actionid", pwActionId)
        pwAction.params().addProperty("session_id", sessionId)
        pwAction.params().addProperty("msg_id", msgId)
        pwAction.setActionId(pwActionId)

        val pwRequest = connection.createTypedRequest(pwAction, FetchMessageInfoResponse::class.java)
        pwRequest.execute(callback)
    }

    companion object {
        private const val TAG = "FetchMessageInfo"
    }
}
