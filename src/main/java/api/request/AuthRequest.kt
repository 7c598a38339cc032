/*
 * Builds the auth message outside ApiRequest, so Gson emits email, webauth, a fixed "auth" action
 * and its own random action_id.
 */
package api.request

import com.google.gson.annotations.SerializedName
import java.util.UUID

class AuthRequest(
    @SerializedName("email") private val email: String,
    @SerializedName("webauth") private val webAuth: String
) {
    @SerializedName("action_id")
    private val actionId = UUID.randomUUID().toString()

    @SerializedName("action")
    private val action: String = "auth"
}
