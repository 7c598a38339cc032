package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ExtensionStateEvent extends TypedEvent {

    @SerializedName("extension") private String extension;
    @SerializedName("status") private String status;

    /** @return Get the extension */
    public String getExtension() {
        return extension;
    }

    /** @return Returns true if status is 'On' (any case), otherwise returns false */
    public boolean isOn() {
        // A null or missing status reads as off, as does any text other than "on".
        return status != null && status.equalsIgnoreCase("on");
    }
}
