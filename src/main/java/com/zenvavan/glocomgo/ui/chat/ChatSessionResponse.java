/*
 * Gson model for one chat session from the server: id, type, unread count, latest message, remote
 * side or group, pin data and deleted message ids. Gson fills the fields by reflection from their
 * serialized names, and they are read only through getters because there are no setters.
 * FetchAllSessionsResponse holds a list of these and FetchSessionResponse holds one.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

public class ChatSessionResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    /**
     * Left at 0 when the key is missing from the JSON.
     */
    @SerializedName("unread")
    private int unread;

    /**
     * Holds a single latest message; SessionWithMessagesResponse carries a list instead.
     */
    @SerializedName("message")
    private BaseFetchedChatMessage message;

    @SerializedName("remote")
    private String remote;

    @SerializedName("group")
    private GroupResponse group;

    @SerializedName("last_delivered_msg_id")
    private String lastDeliveredMsgId;

    /**
     * Stays 0 when the key is missing, because Gson leaves absent primitives at their default.
     */
    @SerializedName("pinned_timestamp")
    private long pinnedTimestamp;

    @SerializedName("pinned_message")
    private MessagePinnedEvent pinnedMessage;

    /**
     * False when the key is missing.
     */
    @SerializedName("marked_unread")
    private boolean markedUnread;

    /**
     * Null, not empty, when the key is missing.
     */
    @SerializedName("deleted_messages")
    private List<String> deletedMessages;


    public List<String> getDeletedMessages() {
        return deletedMessages;
    }

    public GroupResponse getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getLastDeliveredMsgId() {
        return lastDeliveredMsgId;
    }

    public BaseFetchedChatMessage getMessage() {
        return message;
    }

    public MessagePinnedEvent getPinnedMessage() {
        return pinnedMessage;
    }

    public long getPinnedTimestamp() {
        return pinnedTimestamp;
    }

    public String getRemote() {
        return remote;
    }

    public String getType() {
        return type;
    }

    public int getUnread() {
        return unread;
    }

    public boolean isMarkedUnread() {
        return markedUnread;
    }

    /**
     * The log labels differ from the field names (SessionResponse, lastMessage,
     * pinnedMessageEvent), which matters when searching logs.
     */
    @Override
    public String toString() {
        return "SessionResponse{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", unread=" + unread +
                ", lastMessage=" + message +
                ", remote='" + remote + '\'' +
                ", group=" + group +
                ", lastDeliveredMsgId='" + lastDeliveredMsgId + '\'' +
                ", pinnedTimestamp=" + pinnedTimestamp +
                ", pinnedMessageEvent=" + pinnedMessage +
                ", markedUnread=" + markedUnread +
                ", deletedMessages=" + deletedMessages +
                '}';
    }
}
