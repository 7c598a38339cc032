/*
 * Passes every favorites read and write straight to the AttachmentDao it is given and keeps no
 * state of its own. The favorites property asks the DAO for a new observing flow each time it is
 * read.
 */
package app.contacts4

import app.favorites.AttachmentDao
import app.favorites.Favorite
import kotlinx.coroutines.flow.Flow

/**
 * The user's favorites (extensions and phone contacts) over the favorites table: the list as it
 * changes, and marking or unmarking one by its reference (extension number or contact id).
 */
class FavoritesService(private val favoritesDao: AttachmentDao) {

    val favorites: Flow<List<Favorite>>
        get() = favoritesDao.observeFavorites()

    fun isFavorite(referenceId: String): Boolean = favoritesDao.getFavorite(referenceId) != null

    fun add(favorite: Favorite) {
        favoritesDao.insert(favorite)
    }

    fun remove(referenceId: String) {
        favoritesDao.delete(referenceId)
    }
}
