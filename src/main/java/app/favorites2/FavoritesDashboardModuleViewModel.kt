/*
 * Exposes dashboard favorites as LiveData by collecting the repository's favorites flow for the
 * view model's lifetime and mapping each emitted list into display items. Contact and extension
 * details are looked up through the repository, so contact details resolve only after a mapping
 * pass has cached them.
 */
package app.favorites2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Extension
import app.contacts4.ContactInfo
import kotlinx.coroutines.launch

class FavoritesDashboardModuleViewModel(
    private val repository: FavoritesDashboardModuleRepository,
) : ViewModel() {

    private val mutableFavorites = MutableLiveData<List<FavoriteItem>>(emptyList())
    val favorites: LiveData<List<FavoriteItem>> = mutableFavorites

    init {
        // Starts at construction inside viewModelScope, so collection stops when the view model is
        // cleared.
        consumeFavorites()
    }

    private fun consumeFavorites() {
        viewModelScope.launch {
            repository.favoritesFlow.collect { newListItems ->
                mutableFavorites.value = repository.getFavoritesViewModels(newListItems)
            }
        }
    }

    fun getContactInfo(favoriteViewModel: FavoriteItem): ContactInfo? = when (favoriteViewModel.contactId) {
        null -> null
        else -> repository.getCachedContact(favoriteViewModel.contactId)
    }

    fun getExtensionInfo(favoriteViewModel: FavoriteItem): Extension? = when {
        favoriteViewModel.extension.isNullOrEmpty() -> null
        else -> repository.getExtensionByNumber(favoriteViewModel.extension)
    }
}
