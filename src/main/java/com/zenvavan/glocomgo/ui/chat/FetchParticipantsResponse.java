/*
 * Gson model for a participant-list fetch, adding a participants list to PwResponse. Each
 * Participant carries only a user id.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;

import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.List;

public class FetchParticipantsResponse extends PwResponse {

    @SerializedName("participants")
    private List<Participant> participants;

    public List<Participant> getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        return "FetchParticipantsResponse{" +
                "participants=" + participants +
                '}';
    }

    /**
     * A non-static inner class, so each Participant instance is tied to an enclosing response
     * instance.
     */
    public class Participant {

        @SerializedName("user_id")
        private String userId;

        public String getUserId() { return userId; }


        @Override
        public String toString() {
            return "Participant{" +
                    "userId='" + userId + '\'' +
                    '}';
        }
    }
}
