/*
 * Plain Gson-mapped body of a fetched text chat message, holding sender id, status, text content
 * and a deleted flag. TextFetchedChatMessage.toChatMessage reads the sender, status and content
 * through the getters below.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class TextFetchedChatMessageBody {

    /**
     * Compared by exact string equality with the loaded profile's user id to decide whether the
     * message counts as this user's own.
     */
    @SerializedName("from")
    private String from;

    @SerializedName("status")
    private String status;

    @SerializedName("content")
    private String content;

    /**
     * A primitive boolean, so an absent key reads as false.
     */
    @SerializedName("deleted")
    private boolean deleted;

    public String getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getStatus() {
        return status;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "TextFetchedChatMessageBody{" +
                "from='" + from + '\'' +
                ", status='" + status + '\'' +
                ", content='" + content + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
