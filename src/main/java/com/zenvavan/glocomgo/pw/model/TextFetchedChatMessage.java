package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.App;

import app.chat.ChatMessage;

import com.google.gson.annotations.SerializedName;

/**
 * A fetched chat message whose payload is text held in a TextFetchedChatMessageBody.
 */
public class TextFetchedChatMessage extends BaseFetchedChatMessage {

    @SerializedName("body")
    private TextFetchedChatMessageBody body;

    public TextFetchedChatMessageBody getBody() {
        return body;
    }

    /**
     * Requires body to be non-null and a profile to be loaded. The message counts as sent by this
     * user only when body's sender equals the profile's user id exactly. The body's deleted flag is
     * not passed on, and the attachment argument is always null.
     */
    public ChatMessage toChatMessage(long chatId) {
        ChatMessage chatMessage = new ChatMessage(getId(), chatId, getSessionId(), body.getContent(),
                App.getInstance().profile.getUserId().equals(body.getFrom()),
                body.getStatus(), getTimestamp(), body.getFrom(), getType(), null, getReplyTo());
        return chatMessage;
    }

    @Override
    public String toString() {
        return "TextFetchedChatMessage{" +
                "body=" + body +
                '}';
    }
}
