/*
 * Do-not-disturb change for one extension, decoded on top of TypedEvent, with the raw dnd string
 * reduced to a boolean.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class DoNotDisturbEvent extends TypedEvent {

    @SerializedName("extension")
    private String extension;

    public String getExtension() {
        return extension;
    }

    @SerializedName("dnd")
    private String dnd;

    public boolean isDnd() {
        // The match ignores case, so "ON" counts; null reads as off.
        return dnd != null && dnd.equalsIgnoreCase("on");
    }

}
