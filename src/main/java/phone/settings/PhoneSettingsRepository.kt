/*
 * A contract for three boolean settings. A StateFlow always holds a value, so a screen can show it
 * at once and then follow changes; each setter changes one setting.
 */
package phone.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * Which contact sources the dialer searches: the PBX extensions, the phone's own contacts and the
 * central phone book. Each switch is read as a flow and set one at a time (saved at once).
 */
interface PhoneSettingsRepository {
    val extensionsSource: StateFlow<Boolean>
    val localPhoneBookSource: StateFlow<Boolean>
    val solsaBexSource: StateFlow<Boolean>

    fun setExtensionsSource(enabled: Boolean)
    fun setLocalPhoneBookSource(enabled: Boolean)
    fun setSolsaBexSource(enabled: Boolean)
}
