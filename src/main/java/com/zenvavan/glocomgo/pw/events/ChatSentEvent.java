package com.zenvavan.glocomgo.pw.events;

/**
 * Sent acknowledgement; its fields are public and read directly.
 */
public class ChatSentEvent {

    @wh.c_2("msg_id")
    public String msgId;

    @wh.c_2("session_id")
    public String sessionId;

    @wh.c_2("timestamp")
    public long timestamp;

    @Override
    public String toString() {
        return "ChatSentEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
