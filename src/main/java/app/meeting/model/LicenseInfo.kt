package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to "getLicenseInfo": whether the account holds a meeting licence, else the error.
 */
data class LicenseInfo(
    @SerializedName("licensed") val licensed: Boolean,
    @SerializedName("error") val error: String?
) {
    /**
     * Whether meetings are off for this account (PwService reads it on each connect): no licence, no meetings.
     */
    val disabled: Boolean?
        get() = !licensed
}
