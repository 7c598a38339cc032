/*
 * Holds the DAO's favorites flow, obtained once at construction, and passes an analytics
 * repository through to its users.
 */
package app.conference

import analytics.AnalyticsRepository
import app.favorites.AttachmentDao
import app.favorites.Favorite
import kotlinx.coroutines.flow.Flow

class FavoritesRepository(
    private val favoritesDao: AttachmentDao,
    val analyticsRepository: AnalyticsRepository
) {
    val favorites: Flow<List<Favorite>> = favoritesDao.observeFavorites()
}
