package com.zenvavan.glocomgo.pw.model;

import wh.c_2;

/**
 * Has no getters; the fields are only read by toString. slot and uid are strings, not numbers.
 */
public class ParkedCall {
    @c_2("parkee_name")
    private String parkeeName;

    @c_2("parkee_num")
    private String parkeeNumber;

    @c_2("parker_name")
    private String parkerName;

    @c_2("parker_num")
    private String parkerNumber;

    @c_2("slot")
    private String slot;

    @c_2("uid")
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
