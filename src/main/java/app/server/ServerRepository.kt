package app.server

import app.crypto.ServerCrypto
import com.zenvavan.glocomgo.LimitConstants

/**
 * What the dashboard needs to know about the phone-system server the user is signed in to (read
 * once, when the dashboard container builds this): whether it takes the advanced feedback form.
 */
class ServerRepository(
    private val serverAddress: String,
    private val serverCrypto: ServerCrypto
) {
    /**
     * The advanced form (with attachments) goes only to the vendor's own server, in the base
     * edition: the same rule as the settings screen's feedback entry (MainSettingsFragment).
     */
    fun isAdvancedFeedbackAvailable(): Boolean =
        LimitConstants.SMALL_LIMIT.toInt() == 0 && serverAddress == "pbx.provider.example"
}
