/*
 * Wraps a Profile and lazily creates one ProfileSettingsRepository for it, exposed as a
 * RalvoTorRepository.
 */
package com.zenvavan.glocomgo

import com.zenvavan.glocomgo.pw.model.Profile
import ralvotor.RalvoTorRepository
import ralvotor.ProfileSettingsRepository

class ProfileHolder(val profile: Profile) {
    val profileSettings: RalvoTorRepository by lazy { ProfileSettingsRepository(profile) }
}
