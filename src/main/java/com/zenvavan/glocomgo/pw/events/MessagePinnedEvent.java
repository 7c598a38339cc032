/*
 * Models a message pin in a chat session, with Gson filling the pin id, session, timestamp,
 * pinning user and pinned message. As a ChatEventHandler it rewrites a stored event body to a
 * compact JSON holding only the event name and user id. describePin renders such JSON as text, and
 * toPinnedEvent converts a full event into a ChatPinnedMessage.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessage;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.snetconnect.mobile6.R;
import app.chat.ChatPinnedMessage;

import java.util.Objects;

public class MessagePinnedEvent implements ChatEventHandler {
    @SerializedName("id")
    private String id;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message")
    private BaseFetchedChatMessage message;

    /**
     * Uses the localized you when user_id matches the current profile's id, compared with
     * Objects.equals, and otherwise userName, replaced by a dash when null.
     */
    public static String describePin(JsonObject jsEvent, String userName) {
        String userId = null;
        if (jsEvent.has("user_id")) {
            userId = jsEvent.get("user_id").getAsString();
        }

        if (userName == null) {
            userName = "-";
        }

        if (Objects.equals(App.getInstance().profile.getUserId(), userId)) {
            return App.getInstance().getString(R.string.pin_message_event, App.getInstance().getString(R.string.you));
        } else {
            return App.getInstance().getString(R.string.pin_message_event, userName);
        }
    }

    @Override
    public void handle(String messageId, JsonObject jsonObject) {
        // Takes the user id from the raw event and stores it on this instance, then replaces the
        // body of the stored event row with toJson, so the row keeps only the event name and that
        // user id.
        String userId = jsonObject.get("user_id").getAsString();

        if (userId == null) {
            return;
        }

        this.userId = userId;

        App.getInstance().roomDb.getPwEventDao().updateBody(messageId, this.toJson());
    }

    public String getId() {
        return id;
    }

    public BaseFetchedChatMessage getMessage() {
        return message;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_message_pinned");
        json.addProperty("user_id", userId);
        return App.getInstance().gson.toJson(json);
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ChatPinnedMessage toPinnedEvent() {
        // Returns null unless the pin id, session, message, its message id and the user id are all
        // present.
        if (id == null || sessionId == null || message == null || message.getMessageId() == null || userId == null) {
            return null;
        }

        String bodyText = "";
        boolean mentioned = false;
        // Text and mention messages are cast to the text model and file messages to the file
        // model; other types keep an empty body and mentioned false. When the body is present, a
        // mention type or mention subtype marks it mentioned, e.g. type text with subtype mention
        // gives true.
        switch (message.getType()) {
            case "text":
            case "mention":
                TextFetchedChatMessage textChatMessage = (TextFetchedChatMessage) message;
                if (textChatMessage.getBody() != null) {
                    mentioned = "mention".equals(textChatMessage.getType()) || "mention".equals(textChatMessage.getSubtype());
                    bodyText = textChatMessage.getBody().getContent();
                }
                break;
            case "file":
                FileFetchedChatMessage fileChatMessage = (FileFetchedChatMessage) message;
                if (fileChatMessage.getBody() != null) {
                    mentioned = "mention".equals(fileChatMessage.getSubtype());
                    bodyText = fileChatMessage.getBody().getContent();
                }
                break;
        }


        return new ChatPinnedMessage(id, sessionId, message.getMessageId(), message.getType(), bodyText, mentioned, timestamp, userId);
    }

}
