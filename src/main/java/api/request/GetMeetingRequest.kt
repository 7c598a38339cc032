/*
 * Get action that identifies its target solely by the serialized id.
 */
package api.request

import com.google.gson.annotations.SerializedName

class GetMeetingRequest(
    @SerializedName("id") private val id: String
) : ApiRequest("get")
