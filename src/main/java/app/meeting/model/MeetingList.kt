/*
 * Holds one page of meetings; Gson leaves a missing key null, so items and links may be absent.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * One page of meetings; the links carry the query of the previous and the next page.
 */
data class MeetingList(
    @SerializedName("items") val items: List<ConnectorResponse>?,
    @SerializedName("links") val links: Links?
) {
    /**
     * Each query is nullable on its own.
     */
    data class Links(
        @SerializedName("previous") val previous: String?,
        @SerializedName("next") val next: String?
    )
}
