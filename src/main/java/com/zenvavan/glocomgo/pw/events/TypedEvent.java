/*
 * Base for Gson-decoded events that carry type and event keys; subclasses inherit both fields, but
 * only event has a getter.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection WeakerAccess, unused*/
public class TypedEvent {
    @SerializedName("type")
    private String type;

    public String getEvent() {
        return event;
    }

    @SerializedName("event")
    private String event;
}
