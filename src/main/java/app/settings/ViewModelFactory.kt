/*
 * Builds ProfileActivityViewModel from the provider's service and throws IllegalArgumentException
 * for any other requested class.
 */
package app.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.ServiceProvider

class ViewModelFactory(
    private val profileActivityContainer: ServiceProvider
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when {
            // This also matches any supertype of ProfileActivityViewModel, so asking for plain
            // ViewModel returns one too. The cast to T below is unchecked.
            modelClass.isAssignableFrom(ProfileActivityViewModel::class.java) -> ProfileActivityViewModel(
                profileActivityContainer.service
            )
            else -> throw IllegalArgumentException("ViewModel not found")
        } as T
}
