package com.zenvavan.glocomgo.pw.events;

import java.util.List;

/**
 * Delivery receipt covering several messages of one session at once.
 */
public class ChatListDeliveredEvent {

    @wh.c_2("msg_ids")
    private List<String> msgIds;

    @wh.c_2("session_id")
    private String sessionId;

    public List<String> getMsgIds() {
        return msgIds;
    }

    @Override
    public String toString() {
        return "ChatListDeliveredEvent{" +
                "msg_id='" + msgIds + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
