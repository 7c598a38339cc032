/*
 * Lazily builds one FavoritesService over the given DAO on first access.
 */
package com.zenvavan.glocomgo

import app.contacts4.FavoritesService
import app.favorites.AttachmentDao

class FavoritesProvider(
    private val favoritesDao: AttachmentDao
) {
    val service by lazy {
        FavoritesService(favoritesDao)
    }
}
