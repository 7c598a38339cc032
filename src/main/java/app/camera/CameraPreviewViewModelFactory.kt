/*
 * Builds the camera image preview view model for a ViewModelProvider, handing it the service from
 * the given storage provider. A requested class that is neither that view model nor one of its
 * supertypes throws IllegalArgumentException.
 */
package app.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.CameraStorageProvider
import com.zenvavan.glocomgo.ui.chat.camera.CameraImagePreviewViewModel

@Suppress("UNCHECKED_CAST")
class CameraPreviewViewModelFactory(
    private val container: CameraStorageProvider
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CameraImagePreviewViewModel::class.java)) {
            return CameraImagePreviewViewModel(container.service) as T
        }

        throw IllegalArgumentException("ViewModel not found")
    }
}
