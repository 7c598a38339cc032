package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class SessionRefEvent {

    /**
     * Holds the same single session id field as SessionIdEvent.
     */
    @wh.c_2("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
