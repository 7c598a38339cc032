package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class SessionTimestampEvent {

    @wh.c_2("session_id")
    private String sessionId;

    /**
     * Primitive long, so an unset timestamp reads as 0, never null.
     */
    @wh.c_2("timestamp")
    private long timestamp;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
