/*
 * Holds the body of a fetched file message as sent under the from, status, content and deleted
 * keys. FileFetchedChatMessage reads sender, status and content from it to build a ChatMessage.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class FileFetchedChatMessageBody {
    /**
     * The JSON key from is stored as sender, and toString prints it back under from.
     */
    @SerializedName("from")
    private String sender;

    @SerializedName("status")
    private String status;

    @SerializedName("content")
    private String content;

    @SerializedName("deleted")
    private boolean deleted;


    public String getContent() {
        return content;
    }

    public String getSender() {
        return sender;
    }

    public String getStatus() {
        return status;
    }

    public boolean isDeleted() {
        return deleted;
    }


    @Override
    public String toString() {
        return "FileFetchedChatMessageBody{" +
                "from='" + sender + '\'' +
                ", status='" + status + '\'' +
                ", content='" + content + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
