/*
 * Gson target for a seen receipt of a single message, exposing its message and session ids; unlike
 * the carbon seen receipt, it carries no timestamp.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class ChatSeenEvent {

    @SerializedName("msg_id")
    private String msgId;

    @SerializedName("session_id")
    private String sessionId;

    public String getMsgId() {
        return msgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "ChatSeenEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
