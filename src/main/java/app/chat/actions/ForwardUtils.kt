/*
 * Every value passed to forward may be null, so an implementation has to handle a message without
 * a file or a body.
 */
package app.chat.actions

import android.content.Context

/**
 * Forwards a chat message (its uid, local file, body and file type) to other chats.
 */
interface ForwardUtils {
    fun forward(
        context: Context,
        messageUid: String?,
        localFilePath: String?,
        messageBody: String?,
        fileType: String?
    )
}
