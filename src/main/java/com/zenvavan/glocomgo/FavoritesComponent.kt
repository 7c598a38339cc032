/*
 * Wraps an AttachmentDao and an AnalyticsRepository and builds a single FavoritesRepository from
 * them when favoritesManager is first read.
 */
package com.zenvavan.glocomgo

import analytics.AnalyticsRepository
import app.conference.FavoritesRepository
import app.favorites.AttachmentDao

class FavoritesComponent (
    private val favoritesDao: AttachmentDao,
    private val analyticsRepository: AnalyticsRepository,
) {
    val favoritesManager by lazy { FavoritesRepository(favoritesDao, analyticsRepository) }
}
