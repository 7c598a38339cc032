package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * One meeting as the connector sends it (the answer to "get", the items of "list", the meeting of an update).
 */
data class ConnectorResponse(
    @SerializedName("meeting_id") val meetingId: String?,
    @SerializedName("number") val number: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("status") val status: Int?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("utc_date_time") val utcDateTime: String?,
    @SerializedName("host_extension") val hostExtension: String?,
    @SerializedName("participant_count") val participantCount: Int?,
    @SerializedName("description") val description: String?,
    @SerializedName("join_link") val joinLink: String?,
    @SerializedName("recurrence") val recurrence: String?,
    @SerializedName("recurring_meeting_id") val recurringMeetingId: String?,
    @SerializedName("is_public") val isPublic: Int?,
    @SerializedName("utc_end_time") val utcEndTime: String?,
    @SerializedName("utc_end_date_time") val utcEndDateTime: String?
)
