package com.zenvavan.glocomgo.pw.model;

import wh.c_2;

public class TextFetchedChatMessageBody {

    @c_2("from")
    private String from;

    @c_2("status")
    private String status;

    @c_2("content")
    private String content;

    @c_2("deleted")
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

    /**
     * Only exposed here; toChatMessage does not read it.
     */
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
