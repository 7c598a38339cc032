/*
 * Holds the join-by-number answer and turns its error code into text for the user, using the
 * string resources of the context passed in.
 */
package app.meeting.model

import android.content.Context
import api.MeetingLaunch
import com.google.gson.annotations.SerializedName
import com.snetconnect.mobile6.R

/**
 * Answer to "joinByNumber": the link that opens the meeting, or an error.
 */
data class JoinLinkResult(
    @SerializedName("url") val url: String?,
    @SerializedName("error") val error: String?
) {
    /**
     * The text to show for the error, or null when there is none.
     */
    fun errorMessage(context: Context): String? = when (error) {
        // No error gives null; the three known codes become localised strings, and any other error
        // comes back as its own text, so an unknown code still reaches the user.
        null -> null
        MeetingLaunch.ERROR_NO_LICENSE -> context.getString(R.string.no_meeting_license)
        MeetingLaunch.ERROR_NOT_FOUND -> context.getString(R.string.meeting_server_not_found)
        MeetingLaunch.ERROR_NOT_PARTICIPANT -> context.getString(R.string.meeting_error_not_participant)
        else -> error
    }
}
