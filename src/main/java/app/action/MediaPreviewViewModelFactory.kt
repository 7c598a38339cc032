package app.action

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.MessageActions

/**
 * Builds MediaPreviewViewModel with the ActionHandler taken from container.actions.
 */
class MediaPreviewViewModelFactory(private val container: MessageActions) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes, so a request for ViewModel itself yields a
        // MediaPreviewViewModel. Any unrelated class ends in IllegalArgumentException.
        if (modelClass.isAssignableFrom(MediaPreviewViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MediaPreviewViewModel(
                container.actions
            ) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
