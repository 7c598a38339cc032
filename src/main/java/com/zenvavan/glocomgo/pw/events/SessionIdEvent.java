/*
 * Minimal Gson target that carries only a session id from the event's JSON.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class SessionIdEvent {

    @SerializedName("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
