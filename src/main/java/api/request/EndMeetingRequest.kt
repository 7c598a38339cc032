/*
 * End action carrying only meetingId, serialized under id, without payload.
 */
package api.request

import com.google.gson.annotations.SerializedName

class EndMeetingRequest(
    @SerializedName("id") private val meetingId: String
) : ApiRequest("end")
