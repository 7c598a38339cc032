/*
 * Exposes the profile's call-settings flows under dashboard names, so readers always see the
 * current values. statusCode carries userIdFlow's values and presenceIcon carries userRoleFlow's.
 */
package app.dashboard

import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.flow.StateFlow

class ProfileFlows(private val profile: Profile) {

    val avatarUrl: StateFlow<String> = profile.callSettings.userAvatarFlow
    val userName: StateFlow<String> = profile.callSettings.userNameFlow
    val extension: StateFlow<String> = profile.callSettings.userExtensionFlow
    val statusCode: StateFlow<Int> = profile.callSettings.userIdFlow
    val presenceText: StateFlow<String> = profile.callSettings.presenceTextFlow
    val presenceIcon: StateFlow<Int> = profile.callSettings.userRoleFlow
}
