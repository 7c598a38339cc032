package ralvotor

import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.flow.z_2

/**
 * Reads and writes go straight to the given profile.
 */
class ProfileSettingsRepository(
    private val profile: Profile
) : RalvoTorRepository {

    override fun observeEnabled(): z_2<Boolean> = profile.callSettings.asFlow()

    override fun setEnabled(enabled: Boolean) {
        profile.meetingSendInviteLink = enabled
    }
}
