/*
 * Bundles presence data from the server: the selectable custom statuses, one ExtensionPresence per
 * extension, and an expiry value. The two lists have getters, and the expiry value appears in
 * toString.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FetchPresenceResponse extends PwResponse {

    @SerializedName("statuses")
    private ArrayList<ExtensionPresenceCustomStatus> customStatuses;

    @SerializedName("extensions")
    private List<ExtensionPresence> extensions;

    @SerializedName("my_expiry")
    private long myExpiry;

    public List<ExtensionPresence> getExtensions() {
        return extensions;
    }

    public ArrayList<ExtensionPresenceCustomStatus> getCustomStatuses() {
        return customStatuses;
    }

    @Override
    public String toString() {
        return "FetchPresenceResponse{" +
                "extensionsPresence=" + extensions +
                ", presenceCustomStatuses=" + customStatuses +
                ", myExpiry=" + myExpiry +
                '}';
    }
}
