package com.zenvavan.glocomgo.ui.chat;

import java.util.List;

import wh.c_2;

/**
 * Synced sessions with their messages, plus deleted sessions. Both lists stay null unless
 * assigned, so check before iterating.
 */
public class ChatFileSyncResponseContent {
    @c_2("sessions")
    public List<SessionWithMessagesResponse> sessionsWithMessages;

    @c_2("deleted_sessions")
    public List<String> deletedSessions;

    @Override
    public String toString() {
        return "ChatFileSyncResponseContent{" +
                "sessionsWithMessages=" + sessionsWithMessages +
                ", deletedSessions=" + deletedSessions +
                '}';
    }
}
