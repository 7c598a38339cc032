/*
 * Describes a parked call: who was parked and who parked it, each by name and number, plus the
 * slot and a uid, all as strings from snake_case JSON keys. It has no getters, so toString is the
 * only place in this class where its values are read.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class ParkedCall {
    @SerializedName("parkee_name")
    private String parkeeName;

    @SerializedName("parkee_num")
    private String parkeeNumber;

    @SerializedName("parker_name")
    private String parkerName;

    @SerializedName("parker_num")
    private String parkerNumber;

    @SerializedName("slot")
    private String slot;

    @SerializedName("uid")
    private String uid;

    @Override
    public String toString() {
        return "ParkedCall{" +
                "parkeeName='" + parkeeName + '\'' +
                ", parkeeNumber='" + parkeeNumber + '\'' +
                ", parkerName='" + parkerName + '\'' +
                ", parkerNumber='" + parkerNumber + '\'' +
                ", slot='" + slot + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
