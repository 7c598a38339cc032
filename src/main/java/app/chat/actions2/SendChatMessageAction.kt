/*
 * Sends one locally composed ChatMessage to the server and updates its local state from the reply.
 * send records an analytics event, picks the subtype endpoint for voice and mention messages, adds
 * an optional reply id and, for mentions, a payload of mentioned user ids, and then runs the
 * request. On success the callback marks the row sent on the disk-IO executor. On any unsuccessful
 * response it passes the message to ChatSyncManager as failed.
 */
package app.chat.actions2

import android.widget.Toast
import app.call.ApiRequest
import app.chat.ChatMessage
import app.util.Logger
import analytics.AnalyticsRepository
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.PwCommand
import com.zenvavan.glocomgo.pw.PwConnection
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.PwResponse
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.snetconnect.mobile6.R
import java.util.concurrent.Executor
import com.google.gson.annotations.SerializedName

class SendChatMessageAction(
    val chatMessage: ChatMessage
) {
    /**
     * Gson serializes this into the payload field, so user_ids is the name sent on the wire.
     * Equality and hash code depend only on the id list.
     */
    class MentionPayload(
        @SerializedName("user_ids") private val userIds: List<String>
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MentionPayload) return false

            if (userIds != other.userIds) return false

            return true
        }

        override fun hashCode(): Int {
            return userIds.hashCode()
        }

        override fun toString(): String {
            return "MentionPayloadObject(userIds=$userIds)"
        }

    }

    private val callback = object : PwCommand.ResponseListener<PwResponse> {
        // Transport errors are only logged. Unlike unsuccessful responses, they do not report the
        // message to ChatSyncManager as failed.
        override fun onError(throwable: Throwable) {
            Logger.debug(PwService.TAG, "pwSendChatMessage: Response was not successful")
        }

        override fun onResult(response: PwResponse?) {
            if (response == null) {
                return
            }
            Logger.debug(TAG, "onCompleted: response: $response")

            if (response.isSuccess) {
                val executor: Executor = App.getInstance().executors.diskIO()

                // markSent runs on the disk-IO executor so that the Room write stays off the
                // callback's thread.
                executor.execute {
                    if (response.isSuccess) {
                        App.roomDb.pwEventDao.markSent(chatMessage.uid)
                    } else {
                        ChatSyncManager.getInstance().notifyFailedMessage(chatMessage)
                    }
                }
            } else if (response.errorCode == 1000) {
                val errorMessage = App.getInstance().getString(R.string.action_not_yet_supported)
                Toast.makeText(App.getInstance(), errorMessage, Toast.LENGTH_LONG).show()
                ChatSyncManager.getInstance().notifyFailedMessage(chatMessage)
            } else {
                ChatSyncManager.getInstance().notifyFailedMessage(chatMessage)
            }
        }
    }

    private fun trackSendEvent(analyticsRepository: AnalyticsRepository) {
        // Any type other than voice or file, including mention, is counted as a text send.
        when (chatMessage.type) {
            "voice" -> analyticsRepository.chatVoiceSent()
            "file" -> analyticsRepository.chatFileSent()
            else -> analyticsRepository.chatTextSent()
        }
    }

    fun send(
        connection: PwConnection?,
        analyticsRepository: AnalyticsRepository
    ) {
        if (connection == null) {
            return
        }

        // The event is recorded before the request runs, so it counts send attempts even when the
        // send later fails.
        trackSendEvent(analyticsRepository)

        // For example, type "voice" or "mention" uses chat_action_send_subtype_msg, while "text"
        // or "file" uses chat_action_send_msg.
        val hasPayload = "voice" == chatMessage.type || "mention" == chatMessage.type

        val pwAction = if (hasPayload) {
            ApiRequest("chat_action_send_subtype_msg")
        } else {
            ApiRequest("chat_action_send_msg")
        }

        pwAction.params().addProperty("actionid", "ACTION_SEND_MSG")
        pwAction.params().addProperty("session_id", chatMessage.sessionId)
        pwAction.params().addProperty("msg_id", chatMessage.uid)
        pwAction.params().addProperty("msg_type", chatMessage.type)
        pwAction.params().addProperty("body", chatMessage.body)

        val replyId = chatMessage.replyMessageId
        // A null reply id and an empty one both leave reply_msg_id out of the request.
        if (!replyId.isNullOrEmpty()) {
            pwAction.params().addProperty("reply_msg_id", replyId)
        }

        if ("mention" == chatMessage.type) {
            val mentionParser = App.getInstance().pjsipManager.sipController
            val messageBody = chatMessage.body
            val payloadObject = MentionPayload(
                mentionParser.getMentionedIds(messageBody)
            )
            pwAction.params().add("payload", App.getInstance().gson.toJsonTree(payloadObject))
        }

        pwAction.setActionId("ACTION_SEND_MSG")

        val pwRequest = connection.createTypedRequest(pwAction, PwResponse::class.java)
        pwRequest.execute(callback)
        Logger.debug(TAG, "pwAction: $pwAction")
    }

    companion object {
        private const val TAG = "SendChatMessage"
    }
}
