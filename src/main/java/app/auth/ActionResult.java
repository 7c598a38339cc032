/*
 * Adds an integer success flag and a token to an action message, both filled by Gson from JSON.
 */
package app.auth;

import com.google.gson.annotations.SerializedName;

public final class ActionResult extends Action {
    @SerializedName("success")
    private int success;
    @SerializedName("token")
    private String token;

    public final int getSuccess() {
        return success;
    }
}
