/*
 * Gson target for a delivery receipt of one message in a session; only the message id has a
 * getter, and the session id is read only by toString.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class ChatDeliveredEvent {

    @SerializedName("msg_id")
    private String msgId;

    @SerializedName("session_id")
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
