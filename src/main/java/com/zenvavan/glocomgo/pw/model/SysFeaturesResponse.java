package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;

import wh.c_2;

public class SysFeaturesResponse extends PwResponse {
    /**
     * Starts empty, so getFeatures returns an empty list, not null.
     */
    @c_2("features")
    private List<String> features = new ArrayList<>();

    public List<String> getFeatures() {
        return features;
    }
}
