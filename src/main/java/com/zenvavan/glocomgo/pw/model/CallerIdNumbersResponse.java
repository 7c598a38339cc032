/*
 * Gson model of one command reply, adding the caller-id list to PwResponse's fields.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reply to cmd_get_callerid_numbers: the numbers the user may show as caller id, each a one-entry
 * map from number to name.
 */
public class CallerIdNumbersResponse extends PwResponse {

    /**
     * Empty when the key is absent, so getNumbers returns a list unless the JSON holds an explicit
     * null.
     */
    @SerializedName("numbers")
    private List<Map<String, String>> numbers = new ArrayList<>();

    public List<Map<String, String>> getNumbers() {
        return numbers;
    }

    @Override
    public String toString() {
        return "CallerIdNumbersResponse{" +
                "numbers=" + numbers +
                ", " + super.toString() +
                '}';
    }
}
