/*
 * Wraps the list of fetched chat messages in a PwResponse; the list starts empty rather than null.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FetchChatMessagesResponse extends PwResponse {
    @SerializedName("messages")
    private List<BaseFetchedChatMessage> messages = new ArrayList<>() ;

    public List<BaseFetchedChatMessage> getMessages() {
        return messages;
    }
}
