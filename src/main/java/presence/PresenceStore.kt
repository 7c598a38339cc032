/*
 * Keeps one presence per extension: put replaces the earlier one, and get gives null for unknown
 * or removed extensions. The concurrent map lets several threads read and write without outside
 * locking.
 */
package presence

import com.zenvavan.glocomgo.pw.model.ExtensionPresence
import java.util.concurrent.ConcurrentHashMap

/**
 * The last presence the server reported for each extension number.
 */
class PresenceStore {
    private val presences = ConcurrentHashMap<String, ExtensionPresence>()

    fun put(extension: String, presence: ExtensionPresence) {
        presences[extension] = presence
    }

    fun get(extension: String): ExtensionPresence? = presences[extension]

    fun remove(extension: String) {
        presences.remove(extension)
    }

    fun clear() = presences.clear()
}
