/*
 * Pairs a conversation row with its linked extension for display; both fields are filled after
 * construction and either may be null.
 */
package app.sms

import android.text.TextUtils
import app.chat.Extension
import app.chat.PhoneNumber

/**
 * One SMS conversation row (sms_conversation, read as a PhoneNumber) with the extension its
 * extension_user_id points at, as SmsConversationDao.observeConversation loads it.
 */
class ConversationWithExtension {

    var smsConversation: PhoneNumber? = null

    var extension: Extension? = null

    /**
     * An extension's conversation shows the extension's name; otherwise the contact name, and the
     * number when there is no name.
     */
    val displayName: String?
        get() {
            val conversation = smsConversation ?: return extension?.name
            if (conversation.extensionName != null) {
                // extensionName only marks the row as an extension's; the loaded extension's name
                // wins, and the row's remote name is the fallback.
                return extension?.name ?: conversation.remoteExtensionName
            }
            // isEmpty treats an empty name like null, so both fall back to the number.
            return if (!TextUtils.isEmpty(conversation.name)) conversation.name else conversation.number
        }

    /** What the avatar's letter is taken from. */
    val letter: String?
        get() = displayName
}
