/*
 * Identifies a favorite by reference id and type. timestamp is declared in the body, so equals,
 * hashCode and copy ignore it.
 */
package app.favorites

data class Favorite(val referenceId: String, val type: FavoriteType) {
    var timestamp: Long = 0L

    enum class FavoriteType {
        EXTENSION,
        CONTACT;

        companion object {
            /**
             * The stored codes are 0 for CONTACT and 1 for EXTENSION, the reverse of declaration
             * order. Any other value maps to null.
             */
            fun fromValue(value: Int): FavoriteType? = when (value) {
                0 -> CONTACT
                1 -> EXTENSION
                else -> null
            }

            fun toValue(favoriteType: FavoriteType): Int = when (favoriteType) {
                CONTACT -> 0
                EXTENSION -> 1
            }
        }
    }

    companion object;
}
