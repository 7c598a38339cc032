/*
 * listParticipant action for the given id, with no payload.
 */
package api.request

import com.google.gson.annotations.SerializedName

class ListParticipantRequest(
    @SerializedName("id") private val id: String
) : ApiRequest("listParticipant")
