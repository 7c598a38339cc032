/*
 * Handles a user's request to delete a chat message. Messages whose status is "failed" or
 * "scheduled" go straight to ChatSyncManager with no dialog. Other messages need a chat service
 * and a connected chat; otherwise a short toast is shown. When connected, a dialog offers "delete
 * for myself", which opens a second confirmation. Outgoing messages also get "delete for
 * everyone". Each confirmed deletion runs the caller's callback and then posts a DeleteChatMessage
 * event whose flag tells the two kinds apart.
 */
package app.chat.actions

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.MessageIdsEvent
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.snetconnect.mobile6.R
import app.chat.ChatMessage
import org.greenrobot.eventbus.EventBus

class MessageDeleteDialog : DeleteChatMessageUtils {
    private fun showDeleteDialog(
        context: Context,
        messageSessionId: String,
        messageUid: String,
        onDeleteClick: () -> Unit
    ) {
        AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.delete_for_myself)
            .setMessage(context.getString(R.string.delete_for_myself_confirmation))
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                onDeleteClick()
                // The callback runs before the event is posted, and the flag false marks a delete
                // for this user only.
                postDeleteMessage(messageSessionId, messageUid, false)
            }
            .show()
    }

    /**
     * Posts on the process-wide default EventBus, not on a bus passed in by the caller.
     */
    private fun postDeleteMessage(messageSessionId: String, messageUid: String, deleteForAll: Boolean) {
        EventBus.getDefault().post(
            PwEvents.DeleteChatMessage(messageSessionId, messageUid, deleteForAll)
        )
    }
    override fun show(
        context: Context,
        chatMessage: ChatMessage,
        onDeleteForMeClick: () -> Unit,
        onDeleteForEveryoneClick: () -> Unit
    ) {
        // Messages that never reached the server are removed locally
        if (chatMessage.status == "failed" || chatMessage.status == "scheduled") {
            // Builds a one-id request for this message's session and passes it to fetchMessagesAck
            // with the flag true.
            val requestMessage = MessageIdsEvent()
            requestMessage.setSessionId(chatMessage.sessionId)
            requestMessage.setMsgIds(mutableListOf(chatMessage.uid))
            ChatSyncManager.getInstance().fetchMessagesAck(requestMessage, true)
        } else if (
            App.getInstance().pwService == null ||
            !App.getInstance().settingsManager.isChatConnected()
        ) {
            Toast.makeText(
                context,
                R.string.not_connected_to_chat_server,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val dialog = AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(R.string.delete_message)
                .setPositiveButton(R.string.delete_for_myself) { _, _ ->
                    showDeleteDialog(
                        context,
                        chatMessage.sessionId,
                        chatMessage.uid,
                        onDeleteForMeClick
                    )
                }

            // Outgoing messages get three buttons, with Cancel moved to the neutral slot so the
            // negative slot can hold "delete for everyone". Incoming messages get only "delete for
            // myself" and Cancel.
            if (chatMessage.isOutgoing) {
                dialog.setNeutralButton(
                    R.string.cancel
                ) { dialog, _ ->
                    dialog.dismiss()
                }

                dialog.setNegativeButton(
                    R.string.delete_for_everyone
                ) { _, _ ->
                    onDeleteForEveryoneClick()
                    // Unlike "delete for myself", this path has no second confirmation, and it
                    // posts with deleteForAll set to true.
                    postDeleteMessage(chatMessage.sessionId, chatMessage.uid, true)
                }
            } else {
                dialog.setNegativeButton(
                    R.string.cancel
                ) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            dialog.create().show()
        }
    }
}
