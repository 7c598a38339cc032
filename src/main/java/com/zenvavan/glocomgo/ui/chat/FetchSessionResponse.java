package com.zenvavan.glocomgo.ui.chat;

import responses.BaseResponse;

/**
 * Wraps one ChatSessionResponse; getSession returns null if it was never assigned.
 */
public class FetchSessionResponse extends BaseResponse {

    @wh.c_2("session")
    private ChatSessionResponse session;

    public ChatSessionResponse getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "FetchSessionResponse{" +
                "session=" + session +
                '}';
    }
}
