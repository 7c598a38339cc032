package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "create": the new meeting's id and the room (number) to join, or an error.
 */
data class ActionResponse(
    @SerializedName("meeting_id") val meetingId: String?,
    @SerializedName("room_id") val roomId: String?,
    @SerializedName("error") val error: String?
)
