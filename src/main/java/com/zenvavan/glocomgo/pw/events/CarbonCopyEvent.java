/*
 * Gson-mapped record of a carbon-copied chat message, holding its session, ids, body, reply target
 * and timestamp. getEffectiveType folds the subtype into one type string that callers can switch
 * on, and toString prints only the session, message id and body.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CarbonCopyEvent {

    @SerializedName("timestamp")
    long timestamp;

    @SerializedName("subtype")
    String subtype;

    public String getBody() {
        return body;
    }

    @SerializedName("msg_type")
    String msgType;

    @SerializedName("body")
    String body;

    @SerializedName("reply_msg_id")
    String replyMsgId;

    @SerializedName("msg_id")
    String msgId;

    public String getMsgId() {
        return msgId;
    }

    // The subtype takes precedence over the message type for voice and mention messages.
    public String getEffectiveType() {
        // Example: subtype "voice" with msg_type "text" yields "voice", while a null or any other
        // subtype falls through to msgType, which may itself be null.
        if ("voice".equals(subtype)) {
            return "voice";
        }

        if ("mention".equals(subtype)){
            return "mention";
        }

        return msgType;
    }

    public String getReplyMsgId() {
        return replyMsgId;
    }

    @SerializedName("session_id")
    String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CarbonCopyEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", msgId='" + msgId + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
