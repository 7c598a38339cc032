/*
 * Keeps an event message's body as a raw Gson JsonObject, so each event's own keys are read by
 * whoever handles the event rather than mapped to fields here.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A fetched message of type "event": its body is the event itself ("event", "status", and the
 * event's own keys such as "from", "participants", "name", "admin", "participant"), kept as JSON
 * for ChatSyncManager to read.
 */
public class EventFetchedChatMessage extends BaseFetchedChatMessage {

    @SerializedName("body")
    private JsonObject data;

    public JsonObject getData() {
        // Returns the held object itself, so changes made through it are seen by every later
        // reader.
        return data;
    }

    @Override
    public String toString() {
        return "EventFetchedChatMessage{" +
                "data=" + data +
                '}';
    }
}
