package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * One participant of a meeting, as "listParticipant" answers.
 */
data class ParticipantInfo(
    @SerializedName("meeting_id") val meetingId: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("extension") val extension: String?,
    @SerializedName("role") val role: Int?,
    @SerializedName("uuid") val uuid: String?
)
