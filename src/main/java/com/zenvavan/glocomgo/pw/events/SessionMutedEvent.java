/*
 * Gson target for a session's mute state.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class SessionMutedEvent {

    @SerializedName("session_id")
    private String sessionId;

    /**
     * Boxed Boolean, so a missing "muted" key reads as null, which callers can tell apart from
     * false.
     */
    @SerializedName("muted")
    private Boolean muted;

    public Boolean getMuted() {
        return muted;
    }

    public String getSessionId() {
        return sessionId;
    }

}
