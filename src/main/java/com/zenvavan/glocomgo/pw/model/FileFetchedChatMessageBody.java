package com.zenvavan.glocomgo.pw.model;

import wh.c_2;

/**
 * Any string field may be null, and deleted is false unless set. toString labels the sender as
 * "from".
 */
public class FileFetchedChatMessageBody {
    @c_2("from")
    private String sender;

    @c_2("status")
    private String status;

    @c_2("content")
    private String content;

    @c_2("deleted")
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
