/*
 * Declares a single bind call that fills the given ImageView from the given message.
 */
package app.chat.actions

import android.widget.ImageView
import app.chat.ChatMessage

/**
 * Shows the thumbnail of the message that a reply quotes.
 */
interface ReplyThumbnailBinding {
    fun bind(chatMessage: ChatMessage, thumbnailReplyImageView: ImageView)
}
