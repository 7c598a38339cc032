/*
 * Per-participant conference update decoded by Gson on top of TypedEvent; the raw mute integer and
 * talking string are kept, and isMuted and isTalking also turn them into booleans.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class ConferenceParticipantEvent extends TypedEvent {

    @SerializedName("participant_uid")
    private String participantUid;

    @SerializedName("name")
    private String name;

    /**
     * The JSON key "num" maps to the field number, so incoming data must use "num", not "number".
     */
    @SerializedName("num")
    private String number;

    @SerializedName("uid")
    private String uid;

    @SerializedName("mute")
    private int mute;

    @SerializedName("talking")
    private String talking;

    public int getMute() {
        return mute;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getParticipantUid() {
        return participantUid;
    }

    public String getTalking() {
        return talking;
    }

    public String getUid() {
        return uid;
    }

    public boolean isMuted() {
        // Only the value 1 counts as muted; 0, a missing key (which leaves 0) or any other integer
        // reads as unmuted.
        return mute == 1;
    }

    public boolean isTalking() {
        // The check is case-sensitive: "on" means talking, while "On", null or anything else does
        // not.
        return talking != null && talking.equals("on");
    }

    @Override
    public String toString() {
        return "ConferenceParticipantEvent{" +
                "participantUid='" + participantUid + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", uid='" + uid + '\'' +
                ", mute=" + mute +
                '}';
    }
}
