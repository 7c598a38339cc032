/*
 * Start action carrying only meetingId, serialized under id, without payload.
 */
package api.request

import com.google.gson.annotations.SerializedName

class StartMeetingRequest(
    @SerializedName("id") private val meetingId: String
) : ApiRequest("start")
