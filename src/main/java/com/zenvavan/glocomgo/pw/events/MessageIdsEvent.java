/*
 * Mutable holder pairing a chat session id with a list of message ids from session_id and msg_ids;
 * setters let callers build one as well as parse it.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageIdsEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("msg_ids")
    private List<String> msgIds;

    public List<String> getMsgIds() {
        return msgIds;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setMsgIds(List<String> msgIds) {
        this.msgIds = msgIds;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
