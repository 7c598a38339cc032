/*
 * Gson target acknowledging a sent message, with public fields read directly rather than through
 * getters; timestamp stays 0 when the JSON omits it.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ChatSentEvent {

    @SerializedName("msg_id")
    public String msgId;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("timestamp")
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
