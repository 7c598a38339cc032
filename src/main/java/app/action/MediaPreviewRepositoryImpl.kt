/*
 * Serves as the ActionHandler behind MediaPreviewViewModel. Each method hands its work to one
 * helper: forwarding, the delete dialog or file sharing. isSupported checks the DELETE_MESSAGES
 * bit in the profile's permission mask. No state is held beyond the injected helpers and profile.
 */
package app.action

import android.content.Context
import android.net.Uri
import app.chat.ChatMessage
import app.chat.actions.DeleteChatMessageUtils
import app.chat.actions.ForwardUtils
import app.chat.actions.ShareUtils
import chat.message.MessageType
import chat.message.isInMask
import com.zenvavan.glocomgo.pw.model.Profile

class MediaPreviewRepositoryImpl constructor(
    private val forwardUtils: ForwardUtils,
    private val shareUtils: ShareUtils,
    private val deleteChatMessageUtils: DeleteChatMessageUtils,
    private val profile: Profile
) : ActionHandler {

    override fun showMessage(
        context: Context,
        forwardTitle: String?,
        forwardSubtitle: String?,
        forwardText: String?,
        forwardUrl: String?
    ) {
        forwardUtils.forward(
            context,
            forwardTitle,
            forwardSubtitle,
            forwardText,
            forwardUrl
        )
    }

    override fun requestPermission(
        context: Context,
        chatMessage: ChatMessage,
        onDeleteForMeClick: () -> Unit,
        onDeleteForEveryoneClick: () -> Unit
    ) {
        // The same context and message are passed through, and the dialog decides which of the two
        // callbacks to run.
        deleteChatMessageUtils.show(
            context,
            chatMessage,
            onDeleteForMeClick,
            onDeleteForEveryoneClick
        )
    }

    override fun isSupported(): Boolean {
        // The mask is read on every call, so a change to the profile's permissions shows up on the
        // next check.
        return MessageType.DELETE_MESSAGES.isInMask(profile.callSettings.getPermissions().value)
    }

    override fun openUri(context: Context, fileUri: Uri) {
        shareUtils.shareFile(context, fileUri)
    }
}
