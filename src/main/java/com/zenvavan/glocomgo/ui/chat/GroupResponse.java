/*
 * Holds a group's details as Gson reads them from JSON, each field bound to the snake_case key
 * named in its annotation, and exposes them through read-only getters, while toString prints every
 * field for logging.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

public class GroupResponse {

    /**
     * With the implicit no-arg constructor, a key missing from the JSON leaves its field at the
     * Java default: 0, false or null.
     */
    @SerializedName("participant_count")
    private int participantCount;

    @SerializedName("muted")
    private boolean muted;

    @SerializedName("name")
    private String name;

    @SerializedName("admin")
    private String admin;

    @SerializedName("active")
    private boolean active;

    @SerializedName("group_type")
    private String groupType;

    public boolean isMuted() {
        return muted;
    }

    public String getAdmin() {
        return admin;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public String getGroupType() {
        return groupType;
    }

    @Override
    public String toString() {
        return "GroupResponse{" +
                "participantCount=" + participantCount +
                ", muted=" + muted +
                ", name='" + name + '\'' +
                ", admin='" + admin + '\'' +
                ", active='" + active + '\'' +
                ", groupType='" + groupType + '\'' +
                '}';
    }
}
