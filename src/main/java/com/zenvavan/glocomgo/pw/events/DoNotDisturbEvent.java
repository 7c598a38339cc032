package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class DoNotDisturbEvent extends TypedEvent {

    @wh.c_2("extension")
    private String extension;

    public String getExtension() {
        return extension;
    }

    @wh.c_2("dnd")
    private String dnd;

    /**
     * Case-insensitive: "on" or "ON" count as enabled; null or anything else is off.
     */
    public boolean isDnd() {
        return dnd != null && dnd.equalsIgnoreCase("on");
    }

}
