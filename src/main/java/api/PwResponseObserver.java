/*
 * Two callbacks: every dispatched line goes to onResponse, which must pick out its own answers,
 * and onTimeout reports a waited request that expired.
 */
package api;

import com.google.gson.JsonObject;

/**
 * Listens on a ResponsePipe for the lines the server sends back, and for the timeouts of the
 * requests it waits on.
 */
public interface PwResponseObserver {

    void onResponse(JsonObject response);

    /**
     * A request's time ran out; id is its actionid.
     */
    void onTimeout(Object id);
}
