/*
 * Gson model of the call list reply; callers read both lists straight from the getters.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reply to cmd_calls: the user's active calls and the running conferences.
 */
public class CallsResponse extends PwResponse {

    @SerializedName("calls")
    private List<Call> calls = new ArrayList<>();

    /**
     * A CopyOnWriteArrayList, so a loop over it sees a fixed snapshot while other code adds or
     * removes conferences. getConferences hands out this same list, not a copy.
     */
    @SerializedName("conferences")
    private CopyOnWriteArrayList<Conference> conferences = new CopyOnWriteArrayList<>();

    public List<Call> getCalls() {
        return calls;
    }

    public CopyOnWriteArrayList<Conference> getConferences() {
        return conferences;
    }

    @Override
    public String toString() {
        return "CallsResponse{" +
                "calls=" + calls +
                ", conferences=" + conferences +
                ", " + super.toString() +
                '}';
    }
}
