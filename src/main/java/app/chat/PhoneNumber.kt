/*
 * Room row for phone_numbers, keyed by number. Room uses the empty constructor. The ignored
 * one-argument constructor fills name, contact id and avatar from a device contact match, or sets
 * only the extension name when just an extension matches.
 */
package app.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import app.util.AppUtils
import com.zenvavan.glocomgo.App

@Entity(tableName = "phone_numbers", primaryKeys = ["number"])
class PhoneNumber() {

    @ColumnInfo
    lateinit var number: String

    @ColumnInfo
    var contactId: Int? = null

    @ColumnInfo
    var extensionName: String? = null

    @ColumnInfo
    var name: String? = null

    @ColumnInfo
    var avatar: String? = null

    @ColumnInfo
    var unreadCount: Int = 0

    @ColumnInfo
    var lastMessageId: Int? = null

    @ColumnInfo
    var draftMessage: String? = null

    @ColumnInfo
    var userId: Int = 0

    @ColumnInfo
    var remoteExtensionName: String? = null

    companion object {
        /**
         * Strips every run of characters other than digits and plus, so "+1 (555) 010-0" becomes
         * "+15550100".
         */
        private val NON_DIALABLE_PATTERN = Regex("[^0-9+]+")

        fun normalizeNumber(number: String): String {
            return NON_DIALABLE_PATTERN.replace(number, "")
        }
    }

    @Ignore
    constructor(number: String) : this() {
        this.number = number
        val contactInfo = AppUtils.getContactInfo(this.number)
        // The number is used as given, not normalized, and the extension lookup runs only when no
        // contact matches.
        if (contactInfo == null) {
            val extension = App.getInstance().findExtensionByPhone(this.number)
            if (extension != null) {
                this.extensionName = extension.getUserId()
            }
        } else {
            this.contactId = contactInfo.getContactId().toInt()
            this.name = contactInfo.getName()
            this.avatar = contactInfo.getAvatarUri()
        }
    }
}
