package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import wh.c_2;

/**
 * Both lists have no default and may be null. myExpiry has no getter, and only toString reads it.
 */
public class FetchPresenceResponse extends PwResponse {

    @c_2("statuses")
    private ArrayList<ExtensionPresenceCustomStatus> customStatuses;

    @c_2("extensions")
    private List<ExtensionPresence> extensions;

    @c_2("my_expiry")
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
