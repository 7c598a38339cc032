package chat.message

import com.google.gson.annotations.SerializedName

/**
 * One entry of the "flags" list of FeaturesEvent: the feature with this id (a MessageType code)
 * is on or off, read the same way as FeatureUpdatedEvent.
 */
data class MessageFlag(
    @SerializedName("id") val id: Int,
    @SerializedName("enabled") val enabled: Boolean
)
