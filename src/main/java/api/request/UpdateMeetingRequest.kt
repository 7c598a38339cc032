/*
 * Update action sending the given JsonObject as payload, alongside a separate id field.
 */
package api.request

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class UpdateMeetingRequest(
    @SerializedName("id") private val id: String,
    jsonObj: JsonObject
) : ApiRequest("update", jsonObj)
