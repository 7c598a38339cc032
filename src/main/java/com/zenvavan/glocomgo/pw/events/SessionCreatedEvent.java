/*
 * Gson target pairing a newly created session id with the value of its remote key; both are
 * strings left null when absent, and toString prints both.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class SessionCreatedEvent {

    @SerializedName("remote")
    private String remote;

    @SerializedName("session_id")
    private String sessionId;

    public String getRemote() {
        return remote;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "SessionCreatedEvent{" +
                "remote='" + remote + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
