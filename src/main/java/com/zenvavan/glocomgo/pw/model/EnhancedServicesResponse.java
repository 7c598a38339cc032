/*
 * Parses the list of enabled service names and hands callers a set of those names, for membership
 * checks.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reply to cmd_get_enhanced_services: the names of the enhanced services enabled for the user
 * (for example "call_forward").
 */
public class EnhancedServicesResponse extends PwResponse {

    @SerializedName("services")
    private List<String> enabledServices = new ArrayList<>();

    public Set<String> getEnabledServices() {
        // Builds a new HashSet on every call, so duplicates collapse (["a","a"] gives {"a"}) and
        // changes to the returned set never reach the parsed list.
        return new HashSet<>(enabledServices);
    }

    @Override
    public String toString() {
        return "EnhancedServicesResponse{" +
                "services=" + enabledServices +
                ", " + super.toString() +
                '}';
    }
}
