/*
 * Gson-deserialized record with a string id and a raw JSON payload, subclassed per entity kind.
 */
package app.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class PayloadEntity {

    @SerializedName("id")
    private String id;

    @SerializedName("payload")
    private JsonElement payload;

    public final String getId() {
        return id;
    }
}
