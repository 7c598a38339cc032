package app.dashboard

import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.flow.z_2

class ProfileFlows(private val profile: Profile) {

    /**
     * Each flow is fetched once, at construction, and these properties keep it from then on.
     */
    val avatarUrl: z_2<String> = profile.callSettings.avatarUrl()
    val userName: z_2<String> = profile.callSettings.userName()
    val extension: z_2<String> = profile.callSettings.extension()
    val statusCode: z_2<Int> = profile.callSettings.statusCode()
    val presenceText: z_2<String> = profile.callSettings.presenceText()
    val presenceIcon: z_2<Int> = profile.callSettings.presenceIcon()
}
