/*
 * Request body whose one field, serialized by Gson as "action", is always "get_nonce".
 */
package api.request;

import com.google.gson.annotations.SerializedName;

public final class NonceRequest {
    @SerializedName("action")
    private final String action;

    public NonceRequest() {
        action = "get_nonce";
    }
}
