/*
 * Copies the repository's favorites flow into LiveData through a collector launched in
 * viewModelScope at construction, which ends when the model is cleared. It also exposes the
 * repository's analytics repository through a getter.
 */
package app.conference

import analytics.AnalyticsRepository
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.favorites.Favorite
import kotlinx.coroutines.launch

class FavoritesViewModel(
    favoritesFragmentRepository: FavoritesRepository,
) : ViewModel() {
    private val repository = favoritesFragmentRepository
    /**
     * Holds no value until the flow first emits, so observers receive nothing before then.
     */
    private val mutableFavorites = MutableLiveData<List<Favorite>>()

    val favorites: LiveData<List<Favorite>> = mutableFavorites
    val analyticsRepository: AnalyticsRepository
        get() = repository.analyticsRepository


    init {
        consumeFavorites()
    }

    /**
     * Consumes favorites from repository and exposes them to [favorites].
     */
    private fun consumeFavorites() {
        viewModelScope.launch {
            repository.favorites.collect {
                mutableFavorites.value = it
            }
        }
    }
}
