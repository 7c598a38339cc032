package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "end": the id of the meeting that ended, or an error.
 */
data class EndMeetingResult(
    @SerializedName("meeting_id") val meetingId: String?,
    @SerializedName("error") val error: String?
)
