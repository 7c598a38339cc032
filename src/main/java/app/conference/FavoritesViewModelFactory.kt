/*
 * Creates a FavoritesViewModel with the component's favoritesManager when the requested class is
 * FavoritesViewModel or one of its supertypes. Any other class makes create throw
 * IllegalArgumentException.
 */
package app.conference

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.FavoritesComponent

class FavoritesViewModelFactory(
    favoritesFragmentContainer: FavoritesComponent,
) : ViewModelProvider.Factory {

    private val container = favoritesFragmentContainer

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(FavoritesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FavoritesViewModel(container.favoritesManager) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
