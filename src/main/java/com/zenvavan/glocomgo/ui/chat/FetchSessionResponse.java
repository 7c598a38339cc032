/*
 * Gson model that wraps a single ChatSessionResponse under the "session" key. getSession returns
 * null when that key is missing.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import com.zenvavan.glocomgo.pw.model.PwResponse;

public class FetchSessionResponse extends PwResponse {

    @SerializedName("session")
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
