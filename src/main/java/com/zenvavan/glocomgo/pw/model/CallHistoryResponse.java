/*
 * Reply model whose entries must pass through prepare before use. prepare repairs a null list and
 * completes each entry in place.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.chat.Recent;

/**
 * Reply to cmd_get_call_history (asked with last_fetch and limit): the call-log entries since
 * the last fetch and the count of missed calls not yet seen.
 */
public class CallHistoryResponse extends PwResponse {

    /**
     * The empty default holds when the key is absent. An explicit JSON null replaces it with null,
     * which prepare turns back into an empty list.
     */
    @SerializedName("calls")
    private List<Recent> calls = new ArrayList<>();

    @SerializedName("missed_calls")
    private int missedCallCount;

    /**
     * Fills in each entry's details (name, type, avatar) from the local contacts before the
     * entries are stored. A null list becomes empty.
     */
    public void prepare() {
        if (calls == null) {
            calls = new ArrayList<>();
        }
        // Each Recent is updated in place; the list and its order stay the same.
        for (Recent call : calls) {
            Recent.resolveDetails(call);
        }
    }

    public List<Recent> getCalls() {
        return calls;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    @Override
    public String toString() {
        // Prints only the entry count, which is 0 for a null list.
        return "CallHistoryResponse{" +
                "calls=" + (calls == null ? 0 : calls.size()) +
                ", missedCalls=" + missedCallCount +
                ", " + super.toString() +
                '}';
    }
}
