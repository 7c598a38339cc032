package com.zenvavan.glocomgo.pw.events;

/**
 * Carbon copy of a chat message, with its id, the reply target, body, type and subtype.
 */
public class CarbonCopyEvent {

    @wh.c_2("timestamp")
    long timestamp;

    @wh.c_2("subtype")
    String subtype;

    public String getBody() {
        return body;
    }

    @wh.c_2("msg_type")
    String msgType;

    @wh.c_2("body")
    String body;

    @wh.c_2("reply_msg_id")
    String replyMsgId;

    @wh.c_2("msg_id")
    String msgId;

    public String getMsgId() {
        return msgId;
    }

    // The subtype takes precedence over the message type for voice and mention messages.
    public String getEffectiveType() {
        // Any other subtype, null included, falls back to msgType, which may itself be null.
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

    @wh.c_2("session_id")
    String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Type, subtype, reply id and timestamp are left out of this text.
        return "CarbonCopyEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", msgId='" + msgId + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
