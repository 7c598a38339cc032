/*
 * Adapts a Profile to PhoneSettingsRepository. The flows are the profile's own callSettings flows,
 * taken once when the repository is built, and each setter goes straight to the matching Profile
 * method, so this class keeps no state of its own.
 */
package phone.settings

import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.flow.StateFlow

/**
 * The dialer sources as the profile keeps them: Profile mirrors each flag into its callSettings
 * flows (extensions = speakerOnFlow, local phone book = cameraOnFlow, central phone book =
 * availableFlow) and saves itself on every change.
 */
class ProfileSettingsRepository(private val profile: Profile) : PhoneSettingsRepository {

    /**
     * The same flow object is returned every time, so collectors follow whatever Profile writes
     * into it.
     */
    override val extensionsSource: StateFlow<Boolean> = profile.callSettings.speakerOnFlow
    override val localPhoneBookSource: StateFlow<Boolean> = profile.callSettings.cameraOnFlow
    override val solsaBexSource: StateFlow<Boolean> = profile.callSettings.availableFlow

    override fun setExtensionsSource(enabled: Boolean) = profile.setPhoneDialerExtensionSource(enabled)

    override fun setLocalPhoneBookSource(enabled: Boolean) = profile.setPhoneDialerLocalPhoneBookSource(enabled)

    override fun setSolsaBexSource(enabled: Boolean) = profile.setPhoneDialerSolsaBexSource(enabled)
}
