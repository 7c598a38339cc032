/*
 * Wraps a participant JsonArray as the payload of an addParticipantMulti action, next to a
 * top-level id field.
 */
package api.request

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

class AddParticipantMultiRequest(
    @SerializedName("id") private val id: String,
    payload: JsonArray
) : ApiRequest("addParticipantMulti", payload)
