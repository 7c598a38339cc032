/*
 * Gson target signalling that a user is typing in a session, exposing the session and user ids;
 * neither field has a default, so missing keys leave them null.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class TypingEvent{

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("user_id")
    private String userId;

    @Override
    public String toString() {
        return "TypingEvent{" +
                "sessionId='" + sessionId + '\'' +
                "userId='" + userId + '\'' +
                '}';
    }
}
