package com.zenvavan.glocomgo.pw.events;

/** @noinspection WeakerAccess, unused*/
public class TypedEvent {
    /**
     * Base for events tagged with "type" and "event"; subclasses add their own fields.
     */
    @wh.c_2("type")
    private String type;

    public String getEvent() {
        return event;
    }

    @wh.c_2("event")
    private String event;
}
