/*
 * Declares one method, show, that presents the choice for a message. Each choice runs its own
 * callback, supplied by the caller.
 */
package app.chat.actions

import android.content.Context
import app.chat.ChatMessage

/**
 * Asks how to delete a chat message (for me, or for everyone) and deletes it.
 */
interface DeleteChatMessageUtils {
    fun show(
        context: Context,
        chatMessage: ChatMessage,
        onDeleteForMeClick: () -> Unit,
        onDeleteForEveryoneClick: () -> Unit
    )
}
