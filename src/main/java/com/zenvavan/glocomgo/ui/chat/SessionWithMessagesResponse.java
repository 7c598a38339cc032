package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

/**
 * Same fields as ChatSessionResponse, except it holds a list of messages instead of one latest
 * message.
 */
class SessionWithMessagesResponse {

    @wh.c_2("id")
    private String id;

    @wh.c_2("type")
    private String type;

    @wh.c_2("unread")
    private int unread;

    /**
     * Null if never assigned; callers iterating it must check.
     */
    @wh.c_2("messages")
    private List<BaseFetchedChatMessage> messages;

    @wh.c_2("remote")
    private String remote;

    @wh.c_2("group")
    private GroupResponse group;

    @wh.c_2("last_delivered_msg_id")
    private String lastDeliveredMsgId;

    @wh.c_2("pinned_timestamp")
    private long pinnedTimestamp;

    @wh.c_2("pinned_message")
    private MessagePinnedEvent pinnedMessage;

    @wh.c_2("marked_unread")
    private boolean markedUnread;

    @wh.c_2("deleted_messages")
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

    @Override
    public String toString() {
        // Labels pinnedMessage as pinnedMessageEvent, as ChatSessionResponse does.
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
