/*
 * Request body for creating a meeting, which Gson serializes under the snake_case keys given in
 * each SerializedName annotation. Most fields are nullable, and Gson leaves null fields out by
 * default. Duration, recurrence and end time are non-null, so they are always written.
 */
package app.meeting

import com.google.gson.annotations.SerializedName

data class CreateMeetingPayload(@SerializedName("alias") val alias: String?,
        @SerializedName("host_extension") val hostExtension: String?, @SerializedName("is_public") val isPublic: Int?,
        @SerializedName("name") val name: String?,
        @SerializedName("participants") val participants: List<RequestParticipant>?,
        @SerializedName("pin") val pin: String?, @SerializedName("tenant_id") val tenantId: Int?,
        @SerializedName("type") val type: Int?, @SerializedName("utc_date_time") val utcDateTime: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("duration") val duration: Int,
        @SerializedName("recurrence") val recurrence: String,
        @SerializedName("utc_end_date_time") val utcEndDateTime: String,) : PayloadBase()
