package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "getCalendarURI": the account's calendar address.
 */
data class CalendarUriResult(
    @SerializedName("calendar_uri") val calendarUri: String?
)
