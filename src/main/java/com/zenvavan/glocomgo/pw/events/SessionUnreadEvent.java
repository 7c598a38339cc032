/*
 * A Gson model of one chat event, read only through its getter.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * chat_event_session_unread: the user marked a session unread on another device.
 */
public class SessionUnreadEvent {

    /**
     * Filled by Gson from the session_id key, and null when the key is absent.
     */
    @SerializedName("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "SessionUnreadEvent{" +
                "sessionId='" + sessionId + '\'' +
                '}';
    }
}
