package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class SessionMutedEvent {

    @wh.c_2("session_id")
    private String sessionId;

    /**
     * Boxed, so it stays null unless set; unboxing null throws.
     */
    @wh.c_2("muted")
    private Boolean muted;

    public Boolean getMuted() {
        return muted;
    }

    public String getSessionId() {
        return sessionId;
    }

}
