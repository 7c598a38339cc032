/*
 * Builds the chat message action handler, a MediaPreviewRepositoryImpl created from the forward,
 * share and delete utilities plus the profile, and exposes it typed as ActionHandler.
 */
package com.zenvavan.glocomgo

import app.action.ActionHandler
import app.action.MediaPreviewRepositoryImpl
import app.chat.actions.DeleteChatMessageUtils
import app.chat.actions.ForwardUtils
import app.chat.actions.ShareUtils
import com.zenvavan.glocomgo.pw.model.Profile

class MessageActions (
    private val forwardUtils: ForwardUtils,
    private val shareUtils: ShareUtils,
    private val deleteChatMessageUtils: DeleteChatMessageUtils,
    private val profile: Profile
    ) {

    /**
     * It is created on the first read, and every later read returns that same instance.
     */
    val actions: ActionHandler by lazy {
        MediaPreviewRepositoryImpl(
            forwardUtils, shareUtils, deleteChatMessageUtils, profile
        )
    }
}
