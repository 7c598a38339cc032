/*
 * Gson target for a list of session ids, which getSessions returns without copying.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/** @noinspection unused*/
public class SessionsListEvent {

    public List<String> getSessions() {
        return sessions;
    }

    @SerializedName("sessions")
    List<String> sessions;

}
