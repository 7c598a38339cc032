/*
 * Delete action carrying only meetingId, serialized as id, without payload.
 */
package api.request

import com.google.gson.annotations.SerializedName

class DeleteMeetingRequest(
    @SerializedName("id") private val meetingId: String
) : ApiRequest("delete")
