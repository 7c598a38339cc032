/*
 * Contract: a StateFlow holding the setting's current value for screens to collect, and a setter
 * to change it.
 */
package ralvotor

import kotlinx.coroutines.flow.StateFlow

/**
 * The meeting setting of the settings screen: whether meeting invites send the join link in chat.
 */
interface RalvoTorRepository {

    fun observeEnabled(): StateFlow<Boolean>

    fun setEnabled(enabled: Boolean)
}
