/*
 * Gson model of a conference room with its participant list, built either by Gson from a server
 * object or by fromEvent from a conference event. The room is identified by uid, shown by
 * displayName or name, and classed by the dynamic_conf int. Participants are looked up by
 * extension through findParticipant. Participant follows the same pattern, with booleans held as
 * 0/1 ints and the add state and reason kept only locally.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.events.ConferenceEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conference room (meet-me room from cmd_meetme_list, or a conference listed by cmd_calls or
 * started with event_conf_started) with its participants. Type 1 marks a dynamic conference,
 * started from calls; 0 a static room.
 */
public class Conference {

    @SerializedName("uid")
    private String uid;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    /**
     * Any value but 1, including a missing key, counts as static in isDynamic.
     */
    @SerializedName("dynamic_conf")
    private int type;

    /**
     * Copy-on-write, so findParticipant's loop runs on a snapshot while the list changes
     * elsewhere. The getter returns this list itself.
     */
    @SerializedName("participants")
    private CopyOnWriteArrayList<Participant> participants = new CopyOnWriteArrayList<>();

    /**
     * Shown in place of the name; set locally, never sent by the server.
     */
    private transient String displayName;

    /**
     * Copies uid, name, number and type only; participants start empty and displayName stays null.
     */
    public static Conference fromEvent(ConferenceEvent event) {
        Conference conference = new Conference();
        conference.uid = event.getUid();
        conference.name = event.getName();
        conference.number = event.getNumber();
        conference.type = event.getDynamicConf();
        return conference;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getId() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name to show: the display name when set, else the server's name.
     */
    public String getRoomName() {
        // Any non-null displayName wins, even an empty one.
        return displayName != null ? displayName : name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDynamic() {
        return type == 1;
    }

    /**
     * The uid of a dynamic conference, null for a static room.
     */
    public String getDynamicConferenceId() {
        // For example, type 1 with uid 'a' gives 'a', and type 0 gives null.
        return type == 1 ? uid : null;
    }

    public CopyOnWriteArrayList<Participant> getParticipants() {
        return participants;
    }

    /**
     * The participant with this extension, or null.
     */
    public Participant findParticipant(String extension) {
        // A null extension returns null before any scan.
        if (extension == null) {
            return null;
        }
        for (Participant participant : participants) {
            // equals is called on the argument, so a participant with no extension is skipped
            // rather than crashing. When two participants share an extension, the first one wins.
            if (extension.equals(participant.getExtension())) {
                return participant;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // displayName is not printed.
        return "Conference{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", participants=" + participants +
                '}';
    }

    /**
     * One member of a conference: its extension (or number) and name, whether it is muted or
     * talking, and, while being added, the state and reason of the add request.
     */
    public static class Participant {

        /**
         * uid fills id and num fills extension; getNumber and getExtension return the same value.
         */
        @SerializedName("uid")
        private String id;

        @SerializedName("num")
        private String extension;

        @SerializedName("name")
        private String name;

        /**
         * Kept as ints; isMuted and isTalking accept only 1 as true.
         */
        @SerializedName("mute")
        private int muted;

        @SerializedName("talking")
        private int talking;

        /**
         * Transient: Gson neither reads nor writes state and reason, so they stay 0 and null until
         * set in code.
         */
        private transient int state;

        private transient String reason;

        /**
         * Copies the event's booleans as 1 or 0; state and reason stay unset.
         */
        public static Participant fromEvent(ConferenceParticipantEvent event) {
            Participant participant = new Participant();
            participant.id = event.getParticipantUid();
            participant.extension = event.getNumber();
            participant.name = event.getName();
            participant.muted = event.isMuted() ? 1 : 0;
            participant.talking = event.isTalking() ? 1 : 0;
            return participant;
        }

        public String getId() {
            return id;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getNumber() {
            return extension;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isMuted() {
            return muted == 1;
        }

        public void setMuted(boolean muted) {
            this.muted = muted ? 1 : 0;
        }

        public boolean isTalking() {
            return talking == 1;
        }

        public void setTalking(boolean talking) {
            this.talking = talking ? 1 : 0;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * The state of the add request: 0 none (in the conference), other values as the server
         * reports them; 5 means the add failed.
         */
        public int getStatus() {
            return state;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * Same value as getReason.
         */
        public String getStatusText() {
            return reason;
        }

        @Override
        public String toString() {
            // id and reason are not printed.
            return "Participant{" +
                    "extension='" + extension + '\'' +
                    ", name='" + name + '\'' +
                    ", muted=" + muted +
                    ", talking=" + talking +
                    ", state=" + state +
                    '}';
        }
    }
}
