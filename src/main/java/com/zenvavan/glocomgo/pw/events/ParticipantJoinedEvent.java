/*
 * Participants-joined record for a group session: toPayload stores the inviter and the joined user
 * ids as JSON tagged with an event name. formatText turns that JSON back into a localized sentence
 * naming who added whom. Names come from the extension table by user id, and the inviter is shown
 * as "you" when it matches the signed-in profile.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.chat.Extension;
import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

public class ParticipantJoinedEvent {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("participants")
    private List<String> participants = new ArrayList<>();

    @SerializedName("id")
    private String id;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("from")
    private String from;

    public String getFrom() {
        return from;
    }

    public String toPayload() {
        JsonObject object = new JsonObject();

        object.addProperty("event", "chat_event_participants_joined");
        object.addProperty("from", this.from);
        // The list is embedded as a JSON array through the app's Gson, which is the shape
        // formatText reads back with getAsJsonArray.
        object.add("participants", App.getInstance().gson.toJsonTree(participants));

        return App.getInstance().gson.toJson(object);
    }

    // Joins the participants' names (falling back to their ids) and shows the current user as "you".
    public static String formatText(JsonObject object, String from) {
        String format = "";

        if (object.has("from") && object.has("participants")) {
            String fromID = object.get("from").getAsString();
            JsonArray participantsArray = object.get("participants").getAsJsonArray();

            if (fromID == null || participantsArray == null) {
                return format;
            }

            // Each id becomes its extension's name, or the raw id when no extension is stored,
            // followed by ", " as a separator.
            for (JsonElement jsonElement : participantsArray) {
                Extension extension = App.getInstance().roomDb.getExtensionsDao().getByUserId(jsonElement.getAsString());
                format += (extension == null ? jsonElement.getAsString() : extension.getName()) + ", ";
            }
            // Drops the trailing ", " left by the last entry; for example, ids a and b named Ann
            // and Bob give "Ann, Bob".
            format = format.substring(0, format.length() - 2);

            if (fromID.equals(App.getInstance().profile.getUserId())) {
                format = App.getInstance().getString(R.string.event_participants_joined_text, App.getInstance().getString(R.string.you), format);
            } else {
                // A null sender name falls back to the raw from id, while an empty string is kept
                // as it is.
                if (from == null) {
                    from = fromID;
                }
                format = App.getInstance().getString(R.string.event_participants_joined_text, from, format);
            }
        }

        return format;
    }

    /**
     * The given list is stored by reference, so later changes the caller makes to it show up in
     * getParticipants and toPayload.
     */
    public ParticipantJoinedEvent(String sessionId, List<String> participants, String from, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participants = participants;
        this.id = id;
        this.timestamp = timestamp;
        this.from = from;
        this.participants = participants;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ParticipantJoinedEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", participants=" + participants +
                ", from='" + from + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
