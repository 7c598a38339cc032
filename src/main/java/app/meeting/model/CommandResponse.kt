package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "update": the meeting as it now stands, or an error.
 */
data class CommandResponse(
    @SerializedName("meeting") val meeting: ConnectorResponse?,
    @SerializedName("error") val error: String?
)
