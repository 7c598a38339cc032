/*
 * Gson model of one command reply, adding the conference number to the fields that PwResponse
 * holds.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to cmd_add_into_call: the number of the conference the call was moved into.
 */
public class AddToCallResponse extends PwResponse {

    @SerializedName("conf_number")
    private String conferenceNumber;

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    @Override
    public String toString() {
        // Ends with PwResponse's own text, so the common fields show too.
        return "AddToCallResponse{" +
                "conferenceNumber='" + conferenceNumber + '\'' +
                ", " + super.toString() +
                '}';
    }
}
