package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

/**
 * Participant-left event, stored with its own id and timestamp.
 */
public class ParticipantLeftEvent {

    @wh.c_2("session_id")
    private String sessionId;

    @wh.c_2("participant")
    private String participant;

    public String getId() {
        return id;
    }

    @wh.c_2("id")
    private String id;

    @wh.c_2("timestamp")
    private long timestamp;

    /**
     * The stored form carries only the event tag and the participant who left.
     */
    public String toPayload() {
        vh.o_2 object = new vh.o_2();

        object.B("event", "chat_event_participant_left");
        object.B("participant", participant);

        return App.getInstance().gson.u(object);
    }

    public String getParticipant() {
        return participant;
    }

    public static String formatLeftText(vh.o_2 object, String from) {
        String format = "";

        // Without a "participant" key the result is the empty string.
        if (object.F("participant")) {
            vh.l_2 participantElement = object.D("participant");
            if (participantElement == null) {
                return format;
            }

            // When the one who left is the current user, the localized "you" replaces the sender;
            // otherwise a null sender becomes "".
            if (App.getInstance().profile.getUserId().equals(participantElement.r())) {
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
