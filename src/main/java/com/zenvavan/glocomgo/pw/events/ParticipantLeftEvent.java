/*
 * Participant-left record for a group session: toPayload keeps only the event name and the leaving
 * user's id. formatLeftText reads such JSON back into a localized "left the group" sentence, and
 * when the leaver is the signed-in user it is shown as "you".
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class ParticipantLeftEvent {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("participant")
    private String participant;

    public String getId() {
        return id;
    }

    @SerializedName("id")
    private String id;

    @SerializedName("timestamp")
    private long timestamp;

    public String toPayload() {
        JsonObject object = new JsonObject();

        object.addProperty("event", "chat_event_participant_left");
        object.addProperty("participant", participant);

        return App.getInstance().gson.toJson(object);
    }

    public String getParticipant() {
        return participant;
    }

    public static String formatLeftText(JsonObject object, String from) {
        String format = "";

        // A body without "participant" yields the empty string.
        if (object.has("participant")) {
            JsonElement participantElement = object.get("participant");
            if (participantElement == null) {
                return format;
            }

            // When the leaver is the current user, the given from is replaced by "you"; otherwise
            // a null from becomes "", so R.string.event_participant_left_text is formatted with an
            // empty name.
            if (App.getInstance().profile.getUserId().equals(participantElement.getAsString())) {
                from = App.getInstance().getString(R.string.you);
            } else if (from == null) {
                from = "";
            }

            format = App.getInstance().getString(R.string.event_participant_left_text, from);
        }

        return format;
    }

    public ParticipantLeftEvent(String sessionId, String participant, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participant = participant;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
