package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class SessionIdEvent {

    /**
     * Carries only a session id, read from "session_id".
     */
    @wh.c_2("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
