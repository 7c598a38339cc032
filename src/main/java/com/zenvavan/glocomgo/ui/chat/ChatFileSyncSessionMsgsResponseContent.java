package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

import wh.c_2;

/**
 * Wraps a list of fetched chat messages; the list stays null until assigned.
 */
public class ChatFileSyncSessionMsgsResponseContent {
    @c_2("messages")
    public List<BaseFetchedChatMessage> messages;

    @Override
    public String toString() {
        return "ChatFileSyncSessionMsgsResponseContent{" +
                "messages=" + messages +
                '}';
    }
}
