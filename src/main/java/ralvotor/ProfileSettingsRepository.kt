/*
 * Reads the enabled state from the profile's call settings flag, and writes it through the
 * profile's meeting invite-link setter.
 */
package ralvotor

import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.flow.StateFlow

class ProfileSettingsRepository(
    private val profile: Profile
) : RalvoTorRepository {

    override fun observeEnabled(): StateFlow<Boolean> = profile.callSettings.videoEnabledFlow

    override fun setEnabled(enabled: Boolean) {
        profile.setMeetingSendInviteLink(enabled)
    }
}
