/*
 * Represents a chat group rename. describeRename turns a stored event JSON into display text, and
 * toJson and toJsonWithSender build that JSON with from taken from a chat's admin field. toJson
 * looks the chat up by session through the room database, whereas toJsonWithSender takes the chat
 * from the caller and skips the lookup.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.snetconnect.mobile6.R;
import app.chat.Chat;

public class GroupRenamedEvent {
    @SerializedName("name")
    private String name;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("id")
    private String groupId;
    @SerializedName("timestamp")
    private long timestamp;

    public GroupRenamedEvent(String name, String sessionId, String id, long timestamp) {
        this.name = name;
        this.sessionId = sessionId;
        this.groupId = id;
        this.timestamp = timestamp;
    }

    /**
     * Returns an empty string when the JSON has no name. With a from equal to the current
     * profile's user id the sender reads as the localized you, otherwise as userName (empty if
     * null); without from the no-admin string is used.
     */
    public static String describeRename(JsonObject jsEvent, String userName) {
        String text = "";
        if (jsEvent.has("name")) {
            String newName = jsEvent.get("name").getAsString();
            String senderNameText = null;
            if (jsEvent.has("from")) {
                String fromName = jsEvent.get("from").getAsString();
                if (userName == null) {
                    userName = "";
                }
                if (App.getInstance().profile.getUserId().equals(fromName)) {
                    senderNameText = App.getInstance().getString(R.string.you);
                } else {
                    senderNameText = userName;
                }
            }

            if (senderNameText != null) {
                text = App.getInstance().getString(R.string.event_group_renamed_text, senderNameText, newName);
            } else {
                text = App.getInstance().getString(R.string.event_group_renamed_text_no_admin, newName);
            }
        }
        return text;
    }

    public String getGroupId() {
        return groupId;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_group_renamed");
        json.addProperty("name", name);

        // When no chat matches the session, from is left out, so describeRename later picks the
        // text without a sender.
        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(sessionId);
        if (chat != null) {
            json.addProperty("from", chat.admin);
        }

        return App.getInstance().gson.toJson(json);
    }

    public String toJsonWithSender(Chat chat) {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_group_renamed");
        json.addProperty("name", name);

        if (chat != null) {
            json.addProperty("from", chat.admin);
        }

        return App.getInstance().gson.toJson(json);
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
