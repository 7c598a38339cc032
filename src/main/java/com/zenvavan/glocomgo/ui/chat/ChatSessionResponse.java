package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

/**
 * One chat session with its latest message, as held by FetchAllSessionsResponse and
 * FetchSessionResponse. Fields are private with getters only.
 */
public class ChatSessionResponse {

    @wh.c_2("id")
    private String id;

    @wh.c_2("type")
    private String type;

    @wh.c_2("unread")
    private int unread;

    @wh.c_2("message")
    private BaseFetchedChatMessage message;

    @wh.c_2("remote")
    private String remote;

    @wh.c_2("group")
    private GroupResponse group;

    @wh.c_2("last_delivered_msg_id")
    private String lastDeliveredMsgId;

    /**
     * A primitive, so it reads 0 when never assigned, the same as no pin time.
     */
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

    @Override
    public String toString() {
        // Prints as SessionResponse and labels message as lastMessage and pinnedMessage as
        // pinnedMessageEvent; logs show those labels.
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
