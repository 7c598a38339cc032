/*
 * Conference description decoded by Gson on top of TypedEvent, so the inherited type and event
 * keys come from the same JSON object as uid, name, number and the dynamic_conf integer.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/** @noinspection unused*/
public class ConferenceEvent extends TypedEvent {

    @SerializedName("uid")
    private String uid;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    @SerializedName("dynamic_conf")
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
