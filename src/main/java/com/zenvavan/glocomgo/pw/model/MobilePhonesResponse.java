/*
 * Response carrying phones as a list of string-to-string maps, one map per entry. The list starts
 * empty, so getPhones does not return null by default.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class MobilePhonesResponse extends PwResponse {
    @SerializedName("phones")
    private List<Map<String, String>> phones = new ArrayList<>();

    public List<Map<String, String>> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return "MobilePhonesResponse{" + "phones=" + phones + '}';
    }
}
