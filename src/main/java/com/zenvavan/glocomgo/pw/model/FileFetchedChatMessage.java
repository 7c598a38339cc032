/*
 * Adapts a fetched file message into the app's ChatMessage, taking the identity fields from the
 * base class and the content, sender and status from the nested body.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.App;

import com.google.gson.annotations.SerializedName;

import app.chat.ChatMessage;

public class FileFetchedChatMessage extends BaseFetchedChatMessage {
    @SerializedName("body")
    private FileFetchedChatMessageBody body;

    public FileFetchedChatMessageBody getBody() {
        return body;
    }

    /**
     * The body must already be set. The outgoing flag is true when the body's sender equals the
     * app profile's user id, and ownerExtension is passed straight through.
     */
    public ChatMessage toChatMessage(long ownerExtension) {
        return new ChatMessage(
                getId(),
                ownerExtension,
                getSessionId(),
                body.getContent(),
                App.getInstance().profile.getUserId().equals(body.getSender()),
                body.getStatus(),
                getTimestamp(),
                body.getSender(),
                getType(),
                null,
                getReplyTo()
        );
    }

    @Override
    public String toString() {
        return "FileFetchedChatMessage{" +
                "body=" + body +
                '}';
    }
}
