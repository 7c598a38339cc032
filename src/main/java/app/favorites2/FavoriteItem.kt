/*
 * Describes one favorite, typed as extension or contact, with optional extension and contact id.
 */
package app.favorites2

data class FavoriteItem(
    val type: FavoriteType,
    val avatarUrl: String?,
    val name: String,
    val extension: String? = null,
    val contactId: Long? = null
) {
    enum class FavoriteType {
        EXTENSION,
        CONTACT;

    }
}
