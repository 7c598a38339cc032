/*
 * Result row joining an SMS conversation with its last message and remote extension, mapped by
 * Room through the column names. getDisplayName picks the label to show, and toPhoneNumber
 * rebuilds a PhoneNumber from the conversation columns.
 */
package app.chat

import android.text.TextUtils
import androidx.room.ColumnInfo

data class SmsConversationWithLastMessage(
        @ColumnInfo var id: Int,
        @ColumnInfo var number: String,
        @ColumnInfo var contactId: Int?,
        @ColumnInfo var extensionUserId: String?,
        @ColumnInfo var name: String?,
        @ColumnInfo var avatar: String?,
        @ColumnInfo var unreadCount: Int,
        @ColumnInfo var lastMessageId: Int?,
        @ColumnInfo private var draftMessage: String?,
        @ColumnInfo private var remoteExtensionName: String?,
        @ColumnInfo private var remoteExtensionNumber: String?,
        @ColumnInfo var remoteExtensionAvatar: String?,
        @ColumnInfo private var remoteExtensionArchived: Boolean,
        @ColumnInfo private var serverId: Int?,
        @ColumnInfo private var lastMessageNumber: String?,
        @ColumnInfo var lastMessageStatus: Int?,
        @ColumnInfo var lastMessageMessage: String?,
        @ColumnInfo private var lastMessageSentTimestamp: Long?,
        @ColumnInfo private var lastMessageDeliveryTimestamp: Long?,
        @ColumnInfo var type: Int?
) {

    fun getDisplayName(): String? {
        val displayName: String?

        if (extensionUserId != null) {
            displayName = remoteExtensionName
        } else {
            displayName = if (!TextUtils.isEmpty(name)) name else number
        }

        return displayName
    }

    fun toPhoneNumber(): PhoneNumber {
        // The empty constructor skips the contact and extension lookup. id goes into userId, and
        // the last-message, remote-extension and type columns are not copied.
        val phoneNumber = PhoneNumber()
        phoneNumber.userId = id
        phoneNumber.number = number
        phoneNumber.contactId = contactId
        phoneNumber.extensionName = extensionUserId
        phoneNumber.name = name
        phoneNumber.avatar = avatar
        phoneNumber.unreadCount = unreadCount
        phoneNumber.lastMessageId = lastMessageId
        phoneNumber.draftMessage = draftMessage
        return phoneNumber
    }

    companion object
}
