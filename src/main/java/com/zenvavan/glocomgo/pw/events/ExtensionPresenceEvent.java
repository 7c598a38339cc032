package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.ExtensionPresence;

/** @noinspection unused*/
public class ExtensionPresenceEvent extends TypedEvent {

    /**
     * Presence details come nested as one object under "info".
     */
    @wh.c_2("info")
    private ExtensionPresence info;

    public ExtensionPresence getInfo() {
        return info;
    }
}
