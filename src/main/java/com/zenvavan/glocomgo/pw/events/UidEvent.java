/*
 * Event decoded on top of TypedEvent that adds a single uid string.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class UidEvent extends TypedEvent {

    @SerializedName("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
