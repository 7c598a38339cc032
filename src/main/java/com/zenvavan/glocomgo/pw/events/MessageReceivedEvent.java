/*
 * Handles an incoming chat message. processAsync runs storeAndNotify on the app's background
 * executor, which saves the message for its stored chat, recounts unread messages and posts a
 * notification event, then posts a delivery receipt. Saving takes one of three routes depending on
 * whether the message came from a fetch, whether ChatSyncManager reports a fetch in progress and
 * who sent it, while getEffectiveType folds the voice and mention subtypes into the stored type.
 */
package com.zenvavan.glocomgo.pw.events;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.google.gson.annotations.SerializedName;
import app.chat.Chat;
import app.chat.ChatMessage;
import app.chat.ChatMessageDao;
import app.chat.ChatRepository;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

public class MessageReceivedEvent {
    @SerializedName("body")
    private String body;
    @SerializedName("msg_id")
    private String msgId;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("msg_type")
    private String msgType;
    @SerializedName("from")
    private String from;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("reply_msg_id")
    private String replyMsgId;
    @SerializedName("subtype")
    private String subtype;
    @SerializedName("mentioned")
    private boolean mentioned;

    public MessageReceivedEvent(String body, String msgId, String sessionId, String msgType, String from, long timestamp, String replyMsgId, String subtype, boolean mentioned) {
        this.body = body;
        this.msgId = msgId;
        this.sessionId = sessionId;
        this.msgType = msgType;
        this.from = from;
        this.timestamp = timestamp;
        this.replyMsgId = replyMsgId;
        this.subtype = subtype;
        this.mentioned = mentioned;
    }

    /**
     * With no stored chat for the session, nothing is saved and a FetchSingleSession request is
     * posted instead; the message id waits in pendingIds, so the fetched message is notified.
     * SendDelivered is posted in both cases.
     */
    public void storeAndNotify(ChatRepository chatRepository, boolean isFetched, ChatMessageDao chatMessageDao, String saveId) {
        Chat chat = chatRepository.getChatBySession(sessionId);

        if (chat != null) {
            ChatMessage message = new ChatMessage();
            message.chatId = chat.id;
            message.uid = msgId;
            message.sessionId = sessionId;
            message.body = body;
            message.from = from;
            message.isOutgoing = false;
            message.status = "delivered";
            message.sentTimestamp = timestamp;
            message.type = getEffectiveType();
            message.replyMessageId = replyMsgId;
            message.subtype = subtype;
            message.mentioned = mentioned;

            // In a chat of type chat the sender is always the chat's remote party, overriding
            // from; other chat types keep the from field.
            if (chat.type.equals("chat")) {
                message.from = chat.remote;
            } else if (from != null) {
                message.from = from;
            }

            // A live message during a running fetch: if its sender equals saveId, an existing row
            // with the same uid lends its row id and local file fields and is saved, and nothing
            // is written when no such row exists; any other sender is inserted as new. Either way
            // the sender is then removed from the session's typing users.
            if (!isFetched && ChatSyncManager.getInstance().getFetching()) {
                if (Objects.equals(message.from, saveId)) {
                    ChatMessage lastMyMessage = chatMessageDao.getByUid(message.uid);
                    if (lastMyMessage != null) {
                        message.rowId = lastMyMessage.rowId;
                        message.localFileInfo = lastMyMessage.localFileInfo;
                        message.localFilePath = lastMyMessage.localFilePath;
                        message.fileTransferStatus = lastMyMessage.fileTransferStatus;
                        message.uploadResponse = lastMyMessage.uploadResponse;
                        chatMessageDao.saveMessage(message);
                    }
                } else {
                    Logger.log("MessageReceivedEvent", "message: " + message);
                    chatMessageDao.insert(message);
                }
                ChatSyncManager.getInstance().syncState.removeTypingUser(message.sessionId, message.from);
            } else {
                // Fetched messages, or any message when no fetch runs, are only flagged dirty and
                // passed to getRowIdOf before the repository save below.
                message.isDirty = true;
                chatMessageDao.getRowIdOf(message);
            }

            // Every branch reaches this repository save with the message in its entity form.
            message.chatId = chat.id;
            chatRepository.saveForChat(message.toEntity(), chat);

            // Status was set to delivered above, so this always runs and recounts unread messages
            // from the DAO rather than incrementing.
            if (!message.status.equals("seen")) {
                chat.unreadCount = chatMessageDao.countUnread(chat.id);
                chatRepository.setUnreadCount(chat.id, chat.unreadCount);
            }

            EventBus.getDefault().post(new PwEvents.NewChatMessageNotify(chat, message));
        } else {
            PwEvents.FetchSingleSession event = new PwEvents.FetchSingleSession();
            event.setSessionId(sessionId);
            ChatSyncManager.getInstance().getPendingIds().add(msgId);
            EventBus.getDefault().post(event);
        }

        PwEvents.SendDelivered deliveryEvent = new PwEvents.SendDelivered(sessionId, msgId, timestamp);
        EventBus.getDefault().post(deliveryEvent);
    }

    /**
     * Returns msgType unless subtype is voice or mention, which replace it; e.g. msgType text with
     * subtype voice yields voice, while any other subtype leaves text.
     */
    public String getEffectiveType() {
        String type = msgType;
        if (!TextUtils.isEmpty(subtype)) {
            if ("voice".equals(subtype)) {
                type = "voice";
            } else if ("mention".equals(subtype)) {
                type = "mention";
            }
        }
        return type;
    }

    public void processAsync(boolean isFetched, ChatRepository chatRepository, ChatMessageDao chatMessageDao, String saveId) {
        // Runs on the background executor, so the DAO calls stay off the caller's thread; the
        // caller gets no result or completion signal.
        App.getInstance().getExecutors().background().execute(() -> {
            storeAndNotify(chatRepository, isFetched, chatMessageDao, saveId);
        });
    }

    @Override
    public String toString() {
        return "MessageReceivedEvent{" +
                "body='" + body + '\'' +
                ", msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                ", msgType='" + msgType + '\'' +
                ", from='" + from + '\'' +
                ", timestamp=" + timestamp +
                ", replyMessageId='" + replyMsgId + '\'' +
                ", subtype='" + subtype + '\'' +
                ", mentioned=" + mentioned +
                '}';
    }
}
