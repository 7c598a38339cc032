/*
 * Requests a shared chat group with a name and a list of participant ids, and marks
 * ChatSyncManager active on success. post() publishes the object on the default EventBus, and the
 * receiver then calls send with a connection. send builds the request, attaches the participants
 * as a JSON array and runs it with the one callback instance.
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
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus
import com.google.gson.JsonArray

class CreateSharedGroupAction(
    private val name: String,
    private val participants: List<String>
) : PwEvents.PwEvent() {
    class CreateSharedGroupCallback : PwCommand.ResponseListener<PwResponse> {
        override fun onError(e: Throwable?) {
            Logger.debug(TAG, "onError: ${e?.localizedMessage}")
        }

        /**
         * A null response is ignored, and error codes other than 1000 are neither logged nor shown
         * to the user.
         */
        override fun onResult(response: PwResponse?) {
            if (response == null) {
                return
            }
            if (response.isSuccess) {
                Logger.debug(TAG, "onCompleted successfully")
                ChatSyncManager.getInstance().setActive(true)
            } else if (response.errorCode == 1000) {
                Toast.makeText(App.getInstance(), R.string.action_not_yet_supported, Toast.LENGTH_LONG).show()
            }
        }
    }

    private val callback = CreateSharedGroupCallback()

    fun post() = EventBus.getDefault().post(this)

    /**
     * Copies the ids into a Gson JsonArray in list order. An empty list still sends the
     * participants field, as an empty array, instead of leaving it out.
     */
    private fun buildParticipants(): JsonArray {
        val result = JsonArray()
        for (userId in participants) {
            result.add(userId)
        }
        return result
    }

    /**
     * A null connection returns before anything is built, so nothing is sent and the callback
     * never fires.
     */
    fun send(connection: PwConnection?) {
        if (connection == null) {
            return
        }

        val pwAction = ApiRequest("chat_action_create_shared_group")
        pwAction.params().addProperty("actionid", "CHAT_ACTION_CREATE_SHARED_GROUP")
        pwAction.params().addProperty("name", name)
        pwAction.params().add("participants", buildParticipants())
        pwAction.setActionId("CHAT_ACTION_CREATE_SHARED_GROUP")

        val pwRequest = connection.createTypedRequest(pwAction, PwResponse::class.java)
        pwRequest.execute(callback)
    }

    companion object {
        private const val TAG = "CreateSharedGroup"
    }
}
