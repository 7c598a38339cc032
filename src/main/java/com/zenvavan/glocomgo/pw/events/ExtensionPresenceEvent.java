/*
 * Presence update decoded on top of TypedEvent, whose "info" object Gson parses into the nested
 * ExtensionPresence model.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;

/** @noinspection unused*/
public class ExtensionPresenceEvent extends TypedEvent {

    @SerializedName("info")
    private ExtensionPresence info;

    public ExtensionPresence getInfo() {
        return info;
    }
}
