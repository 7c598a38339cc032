/*
 * Gson model of one command reply. The flag is stored as the server's int and read as a boolean.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to cmd_call_forwarding_status: whether call forwarding is on and to which number.
 */
public class CallForwardingStatusResponse extends PwResponse {

    /**
     * Only 1 means on. A 0, any other value or a missing key reads as off through isEnabled.
     */
    @SerializedName("on")
    private int on;

    @SerializedName("cf_number")
    private String forwardingNumber;

    public boolean isEnabled() {
        return on == 1;
    }

    public String getForwardingNumber() {
        return forwardingNumber;
    }

    @Override
    public String toString() {
        return "CallForwardingStatusResponse{" +
                "on=" + on +
                ", forwardingNumber='" + forwardingNumber + '\'' +
                ", " + super.toString() +
                '}';
    }
}
