/*
 * Describes a participant being added to a chat session. fromMessage rebuilds the event from a
 * stored ChatMessage whose messageInfo holds JSON of the shape toJson produces, and describeAdded
 * renders such JSON as display text. The constructor and getters carry session, sender, name,
 * participant count, message id and timestamp.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.snetconnect.mobile6.R;
import app.chat.ChatMessage;

public class ParticipantAddedEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("from")
    private String from;
    @SerializedName("name")
    private String name;
    @SerializedName("participant_count")
    int participantCount;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    public ParticipantAddedEvent(String sessionId, String from, String name, int participantCount, String id, long timestamp) {
        this.sessionId = sessionId;
        this.from = from;
        this.name = name;
        this.participantCount = participantCount;
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Returns null when the JSON lacks event, name or participant_count, when the event is not
     * chat_event_added, or on any exception while parsing, which is only printed.
     */
    public static ParticipantAddedEvent fromMessage(ChatMessage chatMessageEntity) {
        ParticipantAddedEvent result = null;

        try {

            Gson g = new Gson();

            JsonObject jsEvent = g.fromJson(chatMessageEntity.messageInfo, JsonObject.class);

            String name = "";
            int participantCount = 0;

            String event = null;
            if (jsEvent.has("event") && jsEvent.has("name") && jsEvent.has("participant_count")) {
                name = jsEvent.get("name").getAsString();
                participantCount = jsEvent.get("participant_count").getAsInt();
                event = jsEvent.get("event").getAsString();
            }

            if (event != null && event.equals("chat_event_added")) {
                // Session, sender, id and timestamp come from the stored message itself; only name
                // and participant count are read from the JSON.
                result = new ParticipantAddedEvent(chatMessageEntity.sessionId, chatMessageEntity.from, name, participantCount, chatMessageEntity.uid, chatMessageEntity.sentTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Empty text unless both from and name are present; a from equal to the current profile's user
     * id shows the localized you, otherwise senderName or an empty string when null.
     */
    public static String describeAdded(JsonObject jsEvent, String senderName) {
        String text = "";
        if (jsEvent.has("from") && jsEvent.has("name")) {
            JsonElement from = jsEvent.get("from");
            String participantName = jsEvent.get("name").getAsString();
            if (from != null) {
                String fromName = from.getAsString();
                String senderNameText = senderName;
                if (senderNameText == null) {
                    senderNameText = "";
                }

                if (fromName.equals(App.getInstance().profile.getUserId())) {
                    senderNameText = App.getInstance().getString(R.string.you);
                }

                text = App.getInstance().getString(R.string.event_participant_added_text, senderNameText, participantName);
            }
        }
        return text;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    /**
     * Writes the event, name and participant_count keys that fromMessage requires, plus from, so
     * the result can be parsed back; id, session and timestamp are left out.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_added");
        json.addProperty("from", from);
        json.addProperty("name", name);
        json.addProperty("participant_count", participantCount);
        return App.getInstance().gson.toJson(json);
    }

    public String getName() {
        return name;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Omits id and timestamp.
        return "ParticipantAddedEvent{" +
                "session_id='" + sessionId + '\'' +
                ", from='" + from + '\'' +
                ", name='" + name + '\'' +
                ", participant_count=" + participantCount +
                '}';
    }
}
