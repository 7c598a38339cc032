package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class TypingEvent{

    /**
     * Typing notice naming the user and the session; both fields stay null unless set.
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    @wh.c_2("session_id")
    private String sessionId;

    @wh.c_2("user_id")
    private String userId;

    @Override
    public String toString() {
        return "TypingEvent{" +
                "sessionId='" + sessionId + '\'' +
                "userId='" + userId + '\'' +
                '}';
    }
}
