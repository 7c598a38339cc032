/*
 * Response holding the server's conference list as Conference objects; the list has no
 * initializer, so it is null unless deserialization sets it.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class MeetmeList extends PwResponse {
    @SerializedName("conferences")
    private ArrayList<Conference> conferences;

    public ArrayList<Conference> getConferences() {
        return conferences;
    }

    @Override
    public String toString() {
        return "MeetmeList{" +
                "conferences=" + conferences +
                '}';
    }
}
