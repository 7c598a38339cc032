/*
 * Participant-removed record for a group session that also acts as a ChatEventHandler. handle
 * records the removed user in this object, rewrites the stored event body with toPayload, and
 * posts a request on the default EventBus to refresh that chat's participants. The formatting
 * helpers turn a stored body back into text and pick a "you were removed" message when the removed
 * user is the signed-in profile.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.chat.Chat;
import app.chat.ChatMessage;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

public class ParticipantKickedEvent implements ChatEventHandler {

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

        object.addProperty("event", "chat_event_participant_kicked");
        object.addProperty("participant", participant);

        return App.getInstance().gson.toJson(object);
    }

    public String getParticipant() {
        return participant;
    }

    /**
     * Returns null when the key is absent, which formatKickedText treats as nothing to show.
     */
    private static String extractParticipant(JsonObject object) {
        String id = null;

        if (object.has("participant")) {
            JsonElement participantElement = object.get("participant");
            id = participantElement.getAsString();
        }

        return id;
    }

    public static String formatKickedText(JsonObject object, String from) {
        String id = extractParticipant(object);
        String format = "";

        if (id == null) {
            return format;
        }

        if (Objects.equals(App.getInstance().profile.getUserId(), id)) {
            format = App.getInstance().getString(R.string.you_have_been_removed_from_the_group);
        } else {
            // For anyone else the sentence is built only from the from name; the removed
            // participant's id is not shown.
            format = App.getInstance().getString(R.string.event_participant_kicked_text, from);
        }

        return format;
    }

    public static String formatSelfKickedText(Chat chat) {
        // Only chats of type "group_chat" get a message, which names the group; any other type
        // yields the empty string.
        if (chat.type.equals("group_chat")) {
            return App.getInstance().getString(R.string.you_have_been_kicked_from_the_, chat.groupName);
        } else {
            return "";
        }
    }

    public ParticipantKickedEvent(String sessionId, String participant, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participant = participant;
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Lets the object exist without data, as a handler; handle fills in participant later.
     */
    public ParticipantKickedEvent() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void handle(final String sid, JsonObject object) {
        JsonElement participant = object.get("participant");
        String participantString = participant.getAsString();

        if (participantString != null) {
            this.participant = participantString;

            // The stored row for sid is rewritten first and then read again by the same sid to
            // find its chat and session.
            App.getInstance().roomDb.getPwEventDao().updateBody(sid, this.toPayload());

            ChatMessage building = App.getInstance().roomDb.getPwEventDao().getByUid(sid);

            // Without a stored row there is no chat to refresh, so nothing is posted.
            if (building == null) return;

            // Ask for a fresh participant list of the affected chat.
            EventBus.getDefault().post(new PwEvents.FetchParticipants(building.chatId, building.sessionId));
        }
    }

}
