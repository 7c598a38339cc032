/*
 * Gson model for a full session-list fetch: the sessions, the ids of deleted sessions and a server
 * timestamp, on top of what PwResponse holds. All three fields are public and writable.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.List;

public class FetchAllSessionsResponse extends PwResponse {

    @SerializedName("sessions")
    public List<ChatSessionResponse> sessions;

    @SerializedName("deleted_sessions")
    public List<String> deletedSessions;

    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("timestamp")
    public long timestamp;

    @Override
    public String toString() {
        return "FetchAllSessionsResponse{" +
                "sessions=" + sessions +
                ", deletedSessions=" + deletedSessions +
                ", timestamp=" + timestamp +
                '}';
    }
}
