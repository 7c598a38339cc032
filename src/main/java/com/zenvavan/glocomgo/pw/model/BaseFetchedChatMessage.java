/*
 * Base Gson model shared by fetched chat messages. It holds the keys common to all message types,
 * and the subclasses add the body each type carries.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message as the server returns it when messages are fetched (sync, session fetch, pinned
 * message). The concrete class is picked from "msg_type" by ChatFetchedMessageTypeModelDeserializer:
 * text and mention give TextFetchedChatMessage, file and voice FileFetchedChatMessage, event
 * EventFetchedChatMessage. Each subclass reads its own "body".
 */
public class BaseFetchedChatMessage {

    @SerializedName("msg_id")
    private String id;

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("msg_type")
    private String type;

    @SerializedName("subtype")
    private String subtype;

    /**
     * Milliseconds, as the chat events carry it.
     */
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Null when the key is absent.
     */
    @SerializedName("reply_msg_id")
    private String replyTo;

    /**
     * getId and getMessageId both return msg_id.
     */
    public String getId() {
        return id;
    }

    public String getMessageId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Reads as 0 when the key is absent.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getReplyTo() {
        return replyTo;
    }

    @Override
    public String toString() {
        // Subclass fields are not listed.
        return "BaseFetchedChatMessage{" +
                "id='" + id + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", type='" + type + '\'' +
                ", subtype='" + subtype + '\'' +
                ", timestamp=" + timestamp +
                ", replyTo='" + replyTo + '\'' +
                '}';
    }
}
