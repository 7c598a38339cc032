package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class ChatDeliveredEvent {

    /**
     * Delivery receipt for one message in a session.
     */
    @wh.c_2("msg_id")
    private String msgId;

    @wh.c_2("session_id")
    private String sessionId;

    public String getMsgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "ChatDeliveredEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
