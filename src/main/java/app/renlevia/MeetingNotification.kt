/*
 * Holds the fields of a meeting notification that Gson reads from JSON using snake_case keys.
 */
package app.renlevia

import com.google.gson.annotations.SerializedName

/**
 * Java callers see the getters as getName, getNumber and getHostExtension.
 */
data class MeetingNotification(
    @SerializedName("meeting_id") val meetingId: String?,
    @SerializedName("name") @get:JvmName("getName") val meetingName: String?,
    @SerializedName("number") @get:JvmName("getNumber") val meetingNumber: String?,
    @SerializedName("host_extension") @get:JvmName("getHostExtension") val meetingHostExtension: String?,
    @SerializedName("utc_date_time") val utcDateTime: String?
)
