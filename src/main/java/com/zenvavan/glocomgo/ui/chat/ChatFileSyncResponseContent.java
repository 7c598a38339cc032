/*
 * Gson-mapped payload with two lists: synced sessions, each holding its messages, under
 * "sessions", and deleted session identifiers under "deleted_sessions". Both fields are public and
 * stay null when their key is absent.
 */
package com.zenvavan.glocomgo.ui.chat;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ChatFileSyncResponseContent {
    @SerializedName("sessions")
    public List<SessionWithMessagesResponse> sessionsWithMessages;

    @SerializedName("deleted_sessions")
    public List<String> deletedSessions;

    @Override
    public String toString() {
        return "ChatFileSyncResponseContent{" +
                "sessionsWithMessages=" + sessionsWithMessages +
                ", deletedSessions=" + deletedSessions +
                '}';
    }
}
