/*
 * Holds a seen receipt for one message in a session, filled by Gson from msg_id, session_id and
 * timestamp or built by hand through the setters. A missing timestamp stays 0 because the field is
 * a primitive long.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class CarbonSeenEvent {

    public String getMsgId() {
        return msgId;
    }

    @SerializedName("msg_id")
    private String msgId;

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("timestamp")
    private long timestamp;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Unlike the carbon copy event, this string includes the timestamp.
        return "CarbonSeenEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", msgId='" + msgId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
