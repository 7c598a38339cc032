package app.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R

/**
 * Index on number for lookups by number.
 */
@Entity(tableName = "sms_messages", indices = [Index(value = ["number"])])
data class SmsMessage(
        @ColumnInfo var serverId: Int?,
        @ColumnInfo var number: String,
        @ColumnInfo var status: Int,
        @ColumnInfo var message: String,
        @ColumnInfo var sentTimestamp: Long,
        @ColumnInfo var deliveryTimestamp: Long?,
        @ColumnInfo var isRead: Boolean = true,
        @ColumnInfo var type: Int = SmsMessage.Type.TYPE_MESSAGE
) {

    /**
     * With autoGenerate, 0 means unset, so the insert assigns the id. Because it is in the body,
     * equals and copy ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    var conversationId: Int = 0

    object Type {
        const val TYPE_MESSAGE = 0
        const val TYPE_ATTACHMENT = 1
    }

    companion object

    /**
     * This method should be used when displaying messages for user because it takes care of localization.
     * Formatted messages should be used for **DISPLAY ONLY** purposes and other uses (regex match, etc.) should use the actual message.
     *
     * @return A message (or formatted message) that is ready to be display to user.
     */
    fun getDisplayMessage(): String {
        var displayMessage = message

        if (type == Type.TYPE_ATTACHMENT) {
            // Counts the stored attachments for this conversationId on every call.
            val attachmentCount = App.roomDb.callHistoryDao.countByChat(conversationId)

            displayMessage = if (attachmentCount == 0) {
                // No stored attachments: show a generic MMS label.
                App.getInstance().getString(R.string.mms)
            } else {
                // Show the number of attachments.
                App.getInstance().getResources().getQuantityString(R.plurals.mms_attachments, attachmentCount, attachmentCount)
            }
        }

        return displayMessage
    }
}
