/*
 * Lazily builds one ProfileSettingsRepository for the given profile and exposes it only as
 * PhoneSettingsRepository.
 */
package com.zenvavan.glocomgo

import com.zenvavan.glocomgo.pw.model.Profile
import phone.settings.PhoneSettingsRepository
import phone.settings.ProfileSettingsRepository

class ProfileComponents(private val profile: Profile) {
    val helper: PhoneSettingsRepository by lazy { ProfileSettingsRepository(profile) }
}
