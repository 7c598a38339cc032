/*
 * Package-private Gson model for a session together with a list of its messages. It uses the same
 * JSON keys as ChatSessionResponse except that "messages" replaces the single "message". Gson
 * fills the fields by reflection, and getters are the only way to read them.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

class SessionWithMessagesResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("unread")
    private int unread;

    /**
     * Null when the key is missing; an empty JSON array gives an empty list.
     */
    @SerializedName("messages")
    private List<BaseFetchedChatMessage> messages;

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

    public List<BaseFetchedChatMessage> getMessages() {
        return messages;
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
     * Prints the whole message list, so the output grows with the number of messages. The labels
     * lastDeliveredMsgId and pinnedMessageEvent match ChatSessionResponse's output.
     */
    @Override
    public String toString() {
        return "SessionWithMessagesResponse{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", unread=" + unread +
                ", messages=" + messages +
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
