/*
 * A read-only Gson model: Gson fills the fields from one event object, and callers read them
 * through the getters. Nothing sets them afterwards.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * The event_async_req_status event: progress of a request the server runs in the background
 * (add_into_call, start_conf, call). It names the action, the conference and the extension being
 * dialled, the state reached (5 means failed, with a reason) and, when done, the result (1 ok).
 */
public class AsyncRequestStatus {

    @SerializedName("event")
    private String event;

    @SerializedName("action")
    private String action;

    /**
     * Kept as text exactly as the server sends it.
     */
    @SerializedName("actionid")
    private String actionId;

    @SerializedName("conf_number")
    private String conferenceNumber;

    @SerializedName("extension")
    private String extension;

    /**
     * An int, so a missing state key reads as 0.
     */
    @SerializedName("state")
    private int state;

    @SerializedName("reason")
    private String reason;

    /**
     * This is 0 when the key is absent, as it is before the request is done, and that 0 must not
     * be taken for the 1 of success.
     */
    @SerializedName("result")
    private int result;

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getExtension() {
        return extension;
    }

    public int getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, reason and result included.
        return "AsyncRequestStatus{" +
                "event='" + event + '\'' +
                ", action='" + action + '\'' +
                ", actionId='" + actionId + '\'' +
                ", conferenceNumber='" + conferenceNumber + '\'' +
                ", extension='" + extension + '\'' +
                ", state=" + state +
                ", reason='" + reason + '\'' +
                ", result=" + result +
                '}';
    }
}
