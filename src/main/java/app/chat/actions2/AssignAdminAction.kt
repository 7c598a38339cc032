/*
 * Sends a request that makes one user an admin of a chat session, and reports the outcome only
 * through a log line or a toast. post() publishes the object on the default EventBus, and the
 * handler that receives it then calls sendAssignAdmin with a connection. That method builds the
 * request from the two constructor ids and runs it with the one callback instance.
 */
package app.chat.actions2

import android.widget.Toast
import app.call.ApiRequest
import com.zenvavan.glocomgo.pw.model.PwResponse
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.PwCommand
import com.zenvavan.glocomgo.pw.PwConnection
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus

class AssignAdminAction(
    private val sessionId: String,
    private val userId: String
) : PwEvents.PwEvent() {

    class AssignAdminCallback : PwCommand.ResponseListener<PwResponse> {
        override fun onError(e: Throwable?) {
            Logger.debug(TAG, "onError: ${e?.localizedMessage}")
        }

        /**
         * A null response is ignored. Success is only logged. Error code 1000 shows a long toast
         * with the action_not_yet_supported string, and every other error code is dropped without
         * notice.
         */
        override fun onResult(response: PwResponse?) {
            if (response == null) {
                return
            }
            if (response.isSuccess) {
                Logger.debug(TAG, "onCompleted successfully")
            } else if (response.errorCode == 1000) {
                val errorMessage = App.getInstance().getString(R.string.action_not_yet_supported)
                Toast.makeText(App.getInstance(), errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    private val callback = AssignAdminCallback()

    fun post() = EventBus.getDefault().post(this)

    fun sendAssignAdmin(connection: PwConnection?) {
        if (connection == null) {
            return
        }
        val pwAction = ApiRequest("chat_action_assign_admin")
        pwAction.params().addProperty("actionid", "CHAT_ACTION_ASSIGN_ADMIN")
        pwAction.params().addProperty("session_id", sessionId)
        pwAction.params().addProperty("user_id", userId)
        pwAction.setActionId("CHAT_ACTION_ASSIGN_ADMIN")

        val pwRequest = connection.createTypedRequest(pwAction, PwResponse::class.java)
        pwRequest.execute(callback)
    }

    companion object {
        private const val TAG = "AssignAdmin"
    }
}
