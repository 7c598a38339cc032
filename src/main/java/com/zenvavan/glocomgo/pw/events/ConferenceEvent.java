package com.zenvavan.glocomgo.pw.events;

/** @noinspection unused*/
public class ConferenceEvent extends TypedEvent {

    /**
     * Conference details; dynamic_conf is kept as a raw int with no meaning derived here.
     */
    @wh.c_2("uid")
    private String uid;

    @wh.c_2("name")
    private String name;

    @wh.c_2("number")
    private String number;

    @wh.c_2("dynamic_conf")
    private int dynamicConf;

    public int getDynamicConf() {
        return dynamicConf;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUid() {
        return uid;
    }
}
