/*
 * Creates the RalvoTor view model over the holder's profile settings, and throws
 * IllegalArgumentException for any other requested class.
 */
package ralvotor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zenvavan.glocomgo.ProfileHolder

class RalvoTorViewModelFactory(
    private val ralvoTorActivityContainer: ProfileHolder
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of the view model, so the
        // unchecked cast to T still holds.
        if (modelClass.isAssignableFrom(RalvoTorActivityViewModel::class.java)) {
            return RalvoTorActivityViewModel(
                ralvoTorActivityContainer.profileSettings
            ) as T
        }
        throw IllegalArgumentException("View model not found")
    }
}
