/*
 * Holds one action message as Gson reads it from JSON: its id, its action name and a raw payload
 * tree that the caller parses.
 */
package app.auth;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Action {
    @SerializedName("action_id")
    private String actionId;
    @SerializedName("action")
    private String action;
    @SerializedName("payload")
    private JsonElement payload;

    public final String getActionId() {
        return actionId;
    }

    public final JsonElement getPayload() {
        return payload;
    }
}
