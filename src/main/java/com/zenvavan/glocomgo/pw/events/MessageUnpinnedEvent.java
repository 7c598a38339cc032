/*
 * Counterpart of MessagePinnedEvent for unpinning, with Gson filling the pin id, session,
 * timestamp and user id. handle stores the raw event's user_id and rewrites the stored event body
 * to a compact unpinned JSON. describeUnpin later renders that JSON as text.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.snetconnect.mobile6.R;

import java.util.Objects;

public class MessageUnpinnedEvent implements ChatEventHandler {
    @SerializedName("id")
    private String id;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("user_id")
    private String userId;

    /**
     * Shows the localized you when user_id equals the profile's user id, otherwise userName,
     * replaced by a dash when null.
     */
    public static String describeUnpin(JsonObject jsEvent, String userName) {
        String userId = null;
        if (jsEvent.has("user_id")) {
            userId = jsEvent.get("user_id").getAsString();
        }

        if (userName == null) {
            userName = "-";
        }

        if (Objects.equals(App.getInstance().profile.getUserId(), userId)) {
            return App.getInstance().getString(R.string.unpin_message_event, App.getInstance().getString(R.string.you));
        } else {
            return App.getInstance().getString(R.string.unpin_message_event, userName);
        }
    }

    @Override
    public void handle(String messageId, JsonObject jsonObject) {
        String userId = jsonObject.get("user_id").getAsString();

        if (userId == null) {
            return;
        }

        this.userId = userId;

        // Must follow the assignment above, since toJson reads userId from this instance.
        App.getInstance().roomDb.getPwEventDao().updateBody(messageId, this.toJson());
    }

    public String getId() {
        return id;
    }

    /**
     * Keeps only the event name and user id; the id, session and timestamp are not written.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_message_unpinned");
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

}
