/*
 * Turns a decrypted chat push payload into local chat updates and notifications. process hands the
 * work to the background executor, and dispatchChatEvent then reads the payload's "message" string
 * as a JSON array, takes its first event, looks up the local chat by session_id and routes on
 * notif_type to one handler. Each handler reads its own fields from that event and passes either a
 * built event or the raw JSON to ChatSyncManager, with missing numbers read as 0. Only the message
 * handler shows notifications, and only the added handler inserts a chat itself. The class keeps
 * no state between calls, because every dependency arrives as a parameter.
 */
package chat.push

import app.chat.Chat
import app.chat.ChatLastSeenStore
import app.chat.ChatMessage
import app.chat.ChatMessageDao
import app.chat.ChatRepository
import app.notification.NotificationHelper
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent
import com.zenvavan.glocomgo.pw.events.MessageIdsEvent
import com.zenvavan.glocomgo.pw.events.MessageReceivedEvent
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class ChatPushNotificationHandler : ChatEventProcessor {

    companion object {
        private const val TAG = "ChatPushNotification"
    }

    override fun process(
        decryptedJson: JsonObject,
        gson: Gson,
        chatDao: ChatRepository,
        chatMessageDao: ChatMessageDao,
        myUserId: String,
        chatLastCarbonSeenDao: ChatLastSeenStore,
        commonNotificationsManager: NotificationHelper,
        chatManager: ChatSyncManager
    ) {
        // Handling runs on the background executor, so process returns at once and any parsing
        // exception is thrown there rather than to the caller.
        App.getInstance().executors.background().execute {
            dispatchChatEvent(
                gson,
                decryptedJson,
                chatDao,
                chatMessageDao,
                myUserId,
                chatLastCarbonSeenDao,
                commonNotificationsManager,
                chatManager
            )
        }
    }

    /**
     * Parses the decryptedJson and passes its first event to the handler for its notif_type.
     */
    private fun dispatchChatEvent(
        gson: Gson,
        decryptedJson: JsonObject,
        chatDao: ChatRepository,
        chatMessageDao: ChatMessageDao,
        myUserId: String,
        chatLastCarbonSeenDao: ChatLastSeenStore,
        commonNotificationsManager: NotificationHelper,
        chatManager: ChatSyncManager
    ) {
        // The "message" field holds a JSON array encoded as a string, so it is parsed a second
        // time here.
        val msgArray = gson.fromJson(decryptedJson["message"].asString, JsonArray::class.java)
            ?: return

        // An empty array carries no event, so nothing is dispatched.
        if (msgArray.size() == 0) return

        val from = decryptedJson["from"].asString
        // Only the first element is handled, and any later events in the same payload are ignored.
        val pushEventJson = msgArray[0].asJsonObject
        // A missing or JSON-null notif_type or session_id ends processing before any lookup.
        val notifType = pushEventJson["notif_type"]?.takeUnless { it.isJsonNull }?.asString ?: return

        val sessionId = pushEventJson["session_id"]?.takeUnless { it.isJsonNull }?.asString ?: return

        // The lookup can return null, and each handler decides for itself whether it needs an
        // existing chat.
        val chat = chatDao.getChatBySession(sessionId)


        // A notif_type not listed here matches no branch, so the event is dropped silently. The
        // group created, deleted and carbon seen handlers never receive the chat.
        when (notifType) {
            "chat_event_group_created" -> handleChatEventGroupCreated(pushEventJson, chatManager)
            "chat_event_group_renamed" -> handleChatEventGroupRenamed(chat, pushEventJson,chatManager)
            "chat_event_msgs_deleted" -> handleChatEventMsgsDeleted(pushEventJson, chatManager)
            "chat_event_carbon_seen" -> handleChatEventCarbonSeen(pushEventJson, chatManager)
            "chat_event_msg" -> handleChatEventMsg(
                chat,
                pushEventJson,
                from = from,
                chatDao,
                chatMessageDao,
                myUserId = myUserId,
                chatLastCarbonSeenDao,
                commonNotificationsManager,
                chatManager
            )
            "chat_event_added" -> handleChatEventAdded(chat, pushEventJson, from, chatManager, chatDao)
            "chat_event_participant_kicked" -> handleChatEventParticipantKicked(chat, pushEventJson, chatManager)
        }

    }

    private fun handleChatEventParticipantKicked(chat: Chat?, json: JsonObject, chatManager: ChatSyncManager) {
        Logger.log(TAG,"handleChatEventParticipantKicked: ")
        // A kick for a session with no local chat is ignored.
        if(chat == null) {
            return
        }
        chatManager.handleKickPush(chat, json)
    }

    private fun handleChatEventAdded(
        chat: Chat?,
        json: JsonObject,
        from: String,
        chatManager: ChatSyncManager,
        chatDao: ChatRepository
    ) {
        Logger.log(TAG,"handleChatEventAdded: $json")

        // Ignore the event if its id matches the chat's last message id
        val uid = json["id"]?.asString
        // If the chat is null and the event has no id, both sides are null and the event is also
        // skipped.
        if (chat?.lastMsgId == uid) return

        val sessionId = json["session_id"]?.asString
        val groupName = json["name"]?.asString
        // A missing participant_count or timestamp becomes 0.
        val participantCount = json["participant_count"]?.asInt ?: 0
        val partnerTelNumber = json["id"]?.asString
        val timestamp = json["timestamp"]?.asLong ?: 0L

        val event = ParticipantAddedEvent(
            sessionId,
            from,
            groupName,
            participantCount,
            partnerTelNumber,
            timestamp
        )

        // ak nemam chat, vytvorim novy a syncnem
        if (chat == null) {
            // This local chat shadows the parameter. Setting lastMsgId to this event's id makes a
            // repeat of the same push hit the id check above.
            val chat = Chat().apply {
                this.sessionId = event.sessionId
                this.type = "group_chat"
                this.groupName = event.name
                this.groupActive = true
                this.muted = false
                this.lastMsgId = uid
                this.participantCount = event.participantCount
            }

            // The id returned by insertChat is stored on the new object.
            chat.id = chatDao.insertChat(chat)

            Logger.log(TAG,"ChatMessage: $chat")


        }
        // The session is fetched whether the chat already existed or was just inserted.
        chatManager.fetchSingleSession(event, true)

    }

    private fun handleChatEventCarbonSeen(json: JsonObject, chatManager: ChatSyncManager) {
        Logger.log(TAG,"handleChatEventCarbonSeen: ")

        val timestamp = json["timestamp"]

        val param = CarbonSeenEvent()
        param.msgId = json["msg_id"]?.asString
        param.sessionId = json["session_id"]?.asString
        // A missing timestamp is sent to markSeen as 0.
        param.timestamp = timestamp?.asLong ?: 0L

        chatManager.markSeen(param, true)
    }

    private fun handleChatEventGroupCreated(json: JsonObject, chatManager: ChatSyncManager) {
        Logger.log(TAG,"handleChatEventGroupCreated: ")
        chatManager.onGroupCreated(json)
    }

    private fun handleChatEventGroupRenamed(chat: Chat?, json: JsonObject, chatManager: ChatSyncManager) {
        Logger.log(TAG,"handleChatEventGroupRenamed: ")
        if(chat == null) return

        // Without a name there is nothing to rename to, so the event is dropped.
        val name = json["name"]?.asString ?: return

        // The rename goes through only for group chats whose stored name differs. For example, a
        // stored "Team" and a pushed "Team" cause no call.
        if (chat.type == "group_chat" && chat.groupName != name) {
            val timestamp = json["timestamp"]?.asLong ?: 0L
            val uid = json["id"]?.asString ?: ""
            chatManager.processGroupRenamed(
                GroupRenamedEvent(name, chat.sessionId, uid, timestamp), true)
        }
    }

    private fun handleChatEventMsgsDeleted(json: JsonObject, chatManager: ChatSyncManager) {
        Logger.log(TAG,"handleChatEventMsgsDeleted: ")
        val sessionId = json["session_id"]?.asString

        val msgIds = ArrayList<String>()
        val msgIdsJson = json["msg_ids"]

        // A missing or non-array msg_ids leaves the list empty, and the check below then returns
        // before any call.
        if (msgIdsJson is JsonArray) {
            msgIdsJson.asJsonArray.forEach {
                msgIds.add(it.asString)
            }
        }

        if (msgIds.isEmpty()) return
        val e = MessageIdsEvent()
        e.sessionId = sessionId
        e.msgIds = msgIds
        chatManager.fetchMessagesAck(e, false)
    }

    private fun handleChatEventMsg(
        chat: Chat?,
        json: JsonObject,
        from: String,
        chatDao: ChatRepository,
        chatMessageDao: ChatMessageDao,
        myUserId: String,
        chatLastCarbonSeenDao: ChatLastSeenStore,
        commonNotificationsManager: NotificationHelper,
        chatManager: ChatSyncManager
    ) {
        Logger.log(TAG,"handleChatEventMsg: ")
        // fromJsonObject runs after the defaults, so any field it sets replaces them. The message
        // counts as outgoing when the sender equals myUserId.
        val msg = ChatMessage().apply {
            this.isOutgoing = (myUserId == from)
            this.status = "sent"
            this.from = from
            this.isDirty = true
            fromJsonObject(json)
        }
        // For an unknown session, only a generic new-chat notification is shown, and the message
        // is not passed on.
        if (chat == null) {
            commonNotificationsManager.showNewChatEvent()
            return
        }

        msg.chatId = chat.id
        // The event copies the message's fields, and processAsync handles it with the repositories
        // given to this handler.
        MessageReceivedEvent(
            msg.body,
            msg.uid,
            msg.sessionId,
            msg.type,
            msg.from,
            msg.sentTimestamp,
            msg.replyMessageId,
            msg.subtype,
            msg.mentioned
        )
            .processAsync(true, chatDao, chatMessageDao, myUserId)


        // The chat notification is shown only when create returns null for this session and sent
        // timestamp.
        if (chatLastCarbonSeenDao.create(msg.sessionId, msg.sentTimestamp) == null) {
            commonNotificationsManager.showChatNotification(chat, msg, false)
        }
    }
}
