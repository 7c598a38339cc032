package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class SessionCreatedEvent {

    /**
     * Announces a new session; remote is kept as the raw string from "remote".
     */
    @wh.c_2("remote")
    private String remote;

    @wh.c_2("session_id")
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
