/*
 * joinByNumber action with number and nullable email; data-class equality ignores the inherited
 * actionId.
 */
package api.request

import com.google.gson.annotations.SerializedName

data class JoinMeetingRequest(
    @SerializedName("number") private val number: String,
    @SerializedName("email") private val email: String?
) : ApiRequest("joinByNumber")
