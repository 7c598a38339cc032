/*
 * Fetches one chat message from the server and stores it in the Room database. If the fetch fails,
 * it marks the message identified by originalMessageUid as failed instead. send builds the request
 * under an action id derived from msgId. The callback moves the work onto the disk-IO executor,
 * where notifyMessage converts and inserts a parsed text or file message and notifyError updates
 * the status.
 */
package app.chat.actions2

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.PwCommand
import com.zenvavan.glocomgo.pw.PwConnection
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessage
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessage
import app.chat.Chat
import app.util.Logger
import app.call.ApiRequest
import java.util.concurrent.Executor
import net.selnedor.response.FetchChatMessageResponse
import org.greenrobot.eventbus.EventBus

class FetchSingleChatMessageAction(
    private val sessionId: String,
    private val msgId: String,
    private val originalMessageUid: String
) : PwEvents.PwEvent() {
    private val callback = object : PwCommand.ResponseListener<FetchChatMessageResponse> {
        override fun onError(e: Throwable?) {
            Logger.debug(TAG, "onError: ${e?.message}")
        }

        override fun onResult(response: FetchChatMessageResponse?) {
            Logger.debug(TAG, "onCompleted: response: $response")
            if (response == null) {
                return
            }

            // Room rejects main-thread queries by default, so both database paths run on the
            // disk-IO executor.
            val executor: Executor = App.getInstance().executors.diskIO()
            executor.execute {
                if (response.isSuccess) {
                    notifyMessage(response.parseMessage())
                } else {
                    notifyError(response.getMessageText() ?: "")
                }
            }
        }
    }

    /**
     * A null parse result, or any type other than "text" or "file", is dropped without a write.
     * Otherwise the message is tied to the local Chat row found by sessionId and flagged dirty
     * before the insert.
     */
    private fun notifyMessage(baseChatMessage: BaseFetchedChatMessage?) {
        Logger.debug(TAG, "baseChatMessage: $baseChatMessage")
        if (baseChatMessage == null) {
            return
        }
        val chatSession: Chat = App.roomDb.chatDao.getChatBySession(sessionId)
        if ("text" == baseChatMessage.type) {
            val chatMessage = (baseChatMessage as TextFetchedChatMessage).toChatMessage(chatSession.id)
            chatMessage.isDirty = true
            App.roomDb.pwEventDao.insert(chatMessage)
        } else if ("file" == baseChatMessage.type) {
            val chatMessage = (baseChatMessage as FileFetchedChatMessage).toChatMessage(chatSession.id)
            chatMessage.isDirty = true
            App.roomDb.pwEventDao.insert(chatMessage)
        }
    }

    /**
     * The error text is only logged. Status "-1" is written to the row with the original uid
     * whatever the error was.
     */
    private fun notifyError(errorMessage: String) {
        Logger.debug(TAG, "errorMessage: $errorMessage")
        App.roomDb.pwEventDao.updateStatus(originalMessageUid, "-1")
    }

    fun post() = EventBus.getDefault().post(this)

    fun send(connection: PwConnection?) {
        if (connection == null) {
            return
        }
        // For example, msgId 7 gives ACTION_FETCH_MESSAGE_7, which is used both as the actionid
        // param and as the request's action id.
        val actionId = "ACTION_FETCH_MESSAGE_$msgId"

        val pwAction = ApiRequest("chat_action_fetch_message")
        pwAction.params().addProperty("actionid", actionId)
        pwAction.params().addProperty("session_id", sessionId)
        pwAction.params().addProperty("msg_id", msgId)
        pwAction.setActionId(actionId)

        val pwRequest = connection.createTypedRequest(pwAction, FetchChatMessageResponse::class.java)
        pwRequest.execute(callback)
    }

    companion object {
        private const val TAG = "FetchSingleChatMessage"
    }
}
