/*
 * deleteParticipant action carrying an id plus nullable extension and email fields, with no
 * payload.
 */
package api.request

import com.google.gson.annotations.SerializedName

class DeleteParticipantRequest(
    @SerializedName("id") private val id: String,
    @SerializedName("extension") private val extension: String?,
    @SerializedName("email") private val email: String?
) : ApiRequest("deleteParticipant")
