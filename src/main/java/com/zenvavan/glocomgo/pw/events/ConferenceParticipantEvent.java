package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class ConferenceParticipantEvent extends TypedEvent {

    @wh.c_2("participant_uid")
    private String participantUid;

    @wh.c_2("name")
    private String name;

    @wh.c_2("num")
    private String number;

    @wh.c_2("uid")
    private String uid;

    /**
     * Numeric flag: only 1 counts as muted; 0 or any other value is unmuted.
     */
    @wh.c_2("mute")
    private int mute;

    /**
     * Only the exact lowercase "on" counts as talking; null or any other text does not, unlike the
     * case-insensitive DND check.
     */
    @wh.c_2("talking")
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
        return mute == 1;
    }

    public boolean isTalking() {
        return talking != null && talking.equals("on");
    }

    @Override
    public String toString() {
        // The talking flag is left out of this text.
        return "ConferenceParticipantEvent{" +
                "participantUid='" + participantUid + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", uid='" + uid + '\'' +
                ", mute=" + mute +
                '}';
    }
}
