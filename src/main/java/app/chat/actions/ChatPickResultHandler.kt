/*
 * Routes the result of the contact picker into either a one-to-one chat or a group chat, and
 * launches that picker. The selected Extension list is read from the result Intent, and its size
 * chooses the path. A single pick opens a chat by user id. Two or more picks are first checked
 * against the chat connection, then become either a shared-group action or a StartGroupSession
 * event on the given EventBus, chosen by the full-history flag.
 */
package app.chat.actions

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.snetconnect.mobile6.R
import app.chat.actions2.CreateSharedGroupAction
import app.notification.ConnectionStatus
import app.chat.Extension
import org.greenrobot.eventbus.EventBus

class ChatPickResultHandler :
    CreateChat {
    override fun handlePickContactsResult(
        context: Context,
        data: Intent,
        app: App,
        connectionStatus: ConnectionStatus,
        eventBus: EventBus
    ) {
        // Holds null if the result carries no selection, and then nothing happens.
        val selectedExtensions = data.getParcelableArrayListExtra<Extension>("EXTRA_SELECTED_EXTENSIONS")

        if (selectedExtensions != null) {
            // Example: one pick opens a direct chat with that user; three picks start a group of
            // three. An empty list matches neither branch and does nothing.
            if (selectedExtensions.size == 1) {
                openDirectChat(context, selectedExtensions[0].userId)
            } else if (selectedExtensions.size > 1) {
                val allowFullHistory = data.getBooleanExtra(
                    "EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY",
                    false
                )
                // The group name extra must be present for multi-pick results, because the
                // non-null assertion throws if it is missing.
                val groupChatName = data.getStringExtra(PickContactsActivity.EXTRA_GROUP_CHAT_NAME)!!
                startGroupSession(
                    selectedExtensions,
                    context,
                    app,
                    connectionStatus,
                    eventBus,
                    allowFullHistory,
                    groupChatName
                )
            }
        }
    }
    override fun startPickContacts(
        fragment: Fragment,
        requestCode: Int,
        createSharedGroup: Boolean,
        allowFullHistory: Boolean,
        chatLaunchIntentScreen: PickContactsActivity.ChatLaunchScreen
    ) {
        // The picker is launched with an empty ArrayList of user ids.
        val selectedUserIds: ArrayList<String> = ArrayList()
        fragment.startActivityForResult(
            PickContactsActivity.newChatIntent(
                fragment.requireContext(),
                selectedUserIds,
                createSharedGroup,
                allowFullHistory,
                chatLaunchIntentScreen
            ), requestCode
        )
    }
    override fun openChat(context: Context, chatId: Long) {
        ChatActivity.startChat(context, chatId)
    }

    fun startGroupSession(
        extensions: List<Extension>,
        context: Context,
        app: App,
        connectionStatus: ConnectionStatus,
        eventBus: EventBus,
        allowFullHistory: Boolean,
        groupChatName: String
    ) {
        // Without a chat service or a live connection, a long toast is shown and no group request
        // is sent.
        if (app.pwService == null || !connectionStatus.isConnected()) {
            Toast.makeText(
                context,
                R.string.not_connected_to_chat_server,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val selectedUserIds: ArrayList<String> = ArrayList()
        for (extension in extensions) {
            selectedUserIds.add(extension.userId)
        }
        // The full-history flag picks the request: CreateSharedGroupAction when true, and a
        // StartGroupSession event with the same ids and name when false.
        if (allowFullHistory) {
            CreateSharedGroupAction(groupChatName, selectedUserIds).post()
        } else {
            eventBus.post(
                PwEvents.StartGroupSession(
                    selectedUserIds,
                    groupChatName
                )
            )
        }
    }
    fun openDirectChat(context: Context, userId: String) {
        ChatActivity.startChatByName(context, userId)
    }
}
