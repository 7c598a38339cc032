package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.List;

/**
 * Session list plus ids of deleted sessions; timestamp stays 0 if never assigned.
 */
public class FetchAllSessionsResponse extends PwResponse {

    @wh.c_2("sessions")
    public List<ChatSessionResponse> sessions;

    @wh.c_2("deleted_sessions")
    public List<String> deletedSessions;

    @wh.c_2("timestamp")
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
