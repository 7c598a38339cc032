package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class UidEvent extends TypedEvent {

    /**
     * Adds a uid to the type and event fields inherited from TypedEvent.
     */
    @wh.c_2("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
