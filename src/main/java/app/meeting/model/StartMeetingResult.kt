package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "start": a result when the meeting started, else an error.
 */
data class StartMeetingResult(
    @SerializedName("result") val result: String?,
    @SerializedName("error") val error: String?
)
