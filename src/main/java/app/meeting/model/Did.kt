package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * A public number (DID) that callers dial to join a meeting, as "listDID" answers.
 */
data class Did(
    @SerializedName("number") val number: String?
)
