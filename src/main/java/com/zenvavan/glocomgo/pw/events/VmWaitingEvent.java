/*
 * Gson-mapped voicemail waiting event with new and old message counts and an extension, read from
 * new, old and ext.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class VmWaitingEvent extends TypedEvent {

    @SerializedName("new") private int newCount;
    @SerializedName("old") private int oldCount;
    @SerializedName("ext") private String extension;

    public String getExtension() {
        return extension;
    }

    public int getNewCount() {
        return newCount;
    }

    @Override
    public String toString() {
        // Appends the superclass's toString after the counts.
        return "VmWaitingEvent{" +
                "extension='" + extension + '\'' +
                ", newMessages=" + newCount +
                ", oldMessages=" + oldCount +
                "} " + super.toString();
    }
}
