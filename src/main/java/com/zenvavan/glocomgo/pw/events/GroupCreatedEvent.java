/*
 * Group-creation record for a chat session: toPayload reduces it to a small JSON body tagged with
 * an event name and holding the admin and group name. formatCreatedText later reads such a body
 * back and renders the localized "group created" line. Rendering checks the signed-in profile to
 * show the current user as "you" and looks up other admins' names in the extension table.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.text.TextUtils;

import app.chat.Extension;
import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class GroupCreatedEvent {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "timestamp")
    private long timestamp;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "participant_count")
    private int participantCount;

    @SerializedName(value = "session_id")
    private String sessionId;

    @SerializedName(value = "admin")
    private String admin;

    @SerializedName(value = "group_type")
    private String groupType;

    public String getAdmin() {
        return admin;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getId() {
        return id;
    }

    /**
     * Only event, admin and name go into the payload; id, timestamp, participant count, session
     * and group type are left out, and formatCreatedText needs only admin and name.
     */
    public String toPayload() {
        JsonObject object = new JsonObject();

        object.addProperty("event", "chat_event_group_created");
        object.addProperty("admin", admin);
        object.addProperty("name", name);

        return App.getInstance().gson.toJson(object);
    }

    public String getName() {
        return name;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    // Falls back to the admin's extension name when no sender name is given.
    public static String formatCreatedText(JsonObject object, String from) {
        String format = "";

        // Both keys must be present, otherwise the empty string is returned.
        if (object.has("admin") && object.has("name")) {
            JsonElement elementEntering = object.get("admin");
            String groupName = object.get("name").getAsString();

            if (elementEntering == null) {
                return format;
            }

            String entering = elementEntering.getAsString();

            if (from == null) {
                from = "";
            }

            // The current user overrides any given sender name. Another admin keeps a non-empty
            // from, and only an empty from triggers the extension lookup, which can still leave it
            // empty if no named extension is found.
            if (entering.equals(App.getInstance().profile.getUserId())) {
                from = App.getInstance().getString(R.string.you);
            } else if (TextUtils.isEmpty(from)) {
                Extension extension = App.getInstance().roomDb.getExtensionsDao().getByUserId(entering);
                if (extension != null && extension.getName() != null) {
                    from = extension.getName();
                }
            }

            // Example: admin "u1" whose extension is named "Ann", in group "Team", formats
            // R.string.event_group_created with ("Ann", "Team").
            format = App.getInstance().getString(R.string.event_group_created, from, groupName);

        }

        return format;
    }

    public GroupCreatedEvent(String id, long timestamp, String name, int participantCount,
                             String sessionId, String admin, String groupType) {
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.participantCount = participantCount;
        this.sessionId = sessionId;
        this.admin = admin;
        this.groupType = groupType;
    }

    @Override
    public String toString() {
        return "GroupCreatedEvent{" +
                "name='" + name + '\'' +
                ", participantCount=" + participantCount +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }

}
