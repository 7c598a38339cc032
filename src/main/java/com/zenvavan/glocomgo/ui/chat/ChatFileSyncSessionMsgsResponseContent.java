/*
 * Gson-mapped payload holding one list of fetched chat messages under the "messages" key. The
 * public field stays null if the key is missing from the JSON.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ChatFileSyncSessionMsgsResponseContent {
    @SerializedName("messages")
    public List<BaseFetchedChatMessage> messages;

    @Override
    public String toString() {
        return "ChatFileSyncSessionMsgsResponseContent{" +
                "messages=" + messages +
                '}';
    }
}
