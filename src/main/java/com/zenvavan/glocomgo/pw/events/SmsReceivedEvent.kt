/*
 * Turns an incoming SMS or MMS payload into a stored message, a new or updated conversation, and a
 * notification on the default EventBus. Gson fills the fields, and handle then runs the steps in
 * order: insert the message, save MMS parts through saveParts, choose the conversation's last
 * message, write the conversation, and post NewSmsMessageNotify. Nothing is written to the
 * conversation unless the message insert returns a positive id. equals, hashCode and toString are
 * written out by hand over the same six serialized fields.
 */
package com.zenvavan.glocomgo.pw.events

import app.chat.FileMessage
import app.chat.PhoneNumber
import app.chat.SmsMessage
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.FileUploadResponse
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent
import com.zenvavan.glocomgo.pw.model.PwEvents
import org.greenrobot.eventbus.EventBus
import com.google.gson.annotations.SerializedName

class SmsReceivedEvent : BaseSMSEvent() {
    @SerializedName("id")
    val serverId = 0

    @SerializedName("timestamp")
    private val timestamp = 0

    @SerializedName("from")
    private val from: String? = null

    @SerializedName("message")
    val message: String? = null

    @SerializedName("message_type")
    private val messageType: String? = null

    @SerializedName("files")
    private val files: List<FileUploadResponse>? = null

    /**
     * Each attached file is serialized back to JSON with the app's Gson and stored as its own part
     * row. A non-empty text body is then stored as one more part. The Long message id is narrowed
     * with toInt for every part.
     */
    private fun saveParts(messageId: Long) {
        if (files != null) {
            for (file in files) {
                val json = App.getInstance().gson.toJson(file)
                // part type 2: attached file
                val fileMessage = FileMessage(
                    messageId.toInt(),
                    2,
                    json,
                    0,
                    0,
                    "",
                    "",
                    "",
                    0
                )
                // One insertAll call per file, so three files cost three separate inserts.
                App.roomDb.callHistoryDao.insertAll(listOf(fileMessage))
            }
        }
        // A null or empty body adds no text part, so an MMS with only files stores file parts
        // alone.
        if (message != null && message.length > 0) {
            // part type 1: text
            val fileMessage = FileMessage(
                messageId.toInt(),
                1,
                message,
                0,
                0,
                "",
                "",
                "",
                0
            )
            App.roomDb.callHistoryDao.insertAll(listOf(fileMessage))
        }
    }

    override fun handle(): Boolean {
            if (from != null && message != null) {
                // The server timestamp is taken as seconds and scaled to milliseconds in Long
                // arithmetic: 1700000000 becomes 1700000000000. A timestamp of 0 is replaced by
                // the current time.
                val ts = if (timestamp == 0) System.currentTimeMillis() else timestamp * 1000L
                // The last flag is 0 only for the exact type "SMS"; "MMS", any other string and
                // null all give 1.
                val smsMessage = SmsMessage(
                    serverId,
                    from,
                    -1,
                    message,
                    ts,
                    ts,
                    false,
                    if (messageType != "SMS") 1 else 0
                )
                // An existing conversation for the sender is updated later; otherwise a new
                // PhoneNumber conversation is built and inserted later.
                var conversation = App.roomDb.meetingDao.findConversationByNumber(from)
                val conversationOfRecipient: Boolean
                if (conversation == null) {
                    conversationOfRecipient = false
                    conversation = PhoneNumber(from)
                } else conversationOfRecipient = true
                // The increment is only in memory here and is saved only if the message insert
                // below succeeds.
                conversation.unreadCount += 1
                val messageId = App.roomDb.logDao.insertMessage(smsMessage)
                // A non-positive insert id ends handling with false: no parts, no conversation
                // write and no notification.
                if (messageId > 0L) {
                    smsMessage.conversationId = messageId.toInt()
                    // Parts are saved only when the type is exactly "MMS"; a body sent with other
                    // types lives only in the SmsMessage row.
                    if (messageType == "MMS") {
                        saveParts(messageId)
                    }
                    val lastMessageId = conversation.lastMessageId
                    // A new conversation, or one with no last message id, always points at the new
                    // message.
                    if (!conversationOfRecipient || lastMessageId == null) conversation.lastMessageId =
                        messageId.toInt()
                    else if (lastMessageId > 0) {
                        // An existing positive last id is replaced only if that stored message is
                        // found and was sent no later than this one. For example, a stored time of
                        // 1000 and a new time of 900 keep the old pointer, and a missing stored
                        // row also keeps it.
                        val lastMessage2 = App.roomDb.logDao.findById(lastMessageId)
                        if (lastMessage2 != null && lastMessage2.sentTimestamp <= smsMessage.sentTimestamp) conversation.lastMessageId =
                            messageId.toInt()
                    } else conversation.lastMessageId = messageId.toInt()
                    if (!conversationOfRecipient) {
                        // A new conversation is inserted and an existing one updated, so the
                        // unread count and last id are saved either way.
                        val conId = App.roomDb.meetingDao.insertConversation(conversation)
                        Logger.d(
                            BaseSMSEvent::class.java.simpleName,
                            "Created new conversation: $conId"
                        )
                    } else App.roomDb.meetingDao.updateConversation(conversation)
                    EventBus.getDefault().post(
                        PwEvents.NewSmsMessageNotify(conversation, smsMessage)
                    )
                    return true
                }
            }
            // A payload with a null sender or null message skips every write and reports false.
            return false
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SmsReceivedEvent) return false
        return serverId == other.serverId && timestamp == other.timestamp && from == other.from &&
            message == other.message && messageType == other.messageType && files == other.files
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier hash: serverId 2 and timestamp 5 start the result at 67, and each
        // nullable field adds 0 when null.
        var result = serverId * 31 + timestamp
        result = result * 31 + (from?.hashCode() ?: 0)
        result = result * 31 + (message?.hashCode() ?: 0)
        result = result * 31 + (messageType?.hashCode() ?: 0)
        return result * 31 + (files?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "SmsReceivedEvent(serverId=$serverId, timestamp=$timestamp, from=$from, message=$message, messageType=$messageType, files=$files)"
    }
}
