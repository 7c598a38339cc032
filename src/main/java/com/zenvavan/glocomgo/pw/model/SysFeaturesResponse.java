/*
 * Extends the PW JSON response with a features list that Gson fills from the "features" key; the
 * list starts empty.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SysFeaturesResponse extends PwResponse {
    @SerializedName("features")
    private List<String> features = new ArrayList<>();

    public List<String> getFeatures() {
        return features;
    }
}
