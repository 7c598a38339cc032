/*
 * Lets a ViewModelProvider build CameraVideoPreviewFragmentViewModel, handing it the provider's
 * cameraDownloadService as its MediaLoader.
 */
package app.camera.preview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.CameraDownloadProvider

class CameraVideoPreviewViewModelFactory constructor(
    private val videoPreviewFragmentContainer: CameraDownloadProvider,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        with(modelClass) {
            when {
                // This matches when the requested class is the view model itself or a supertype
                // such as ViewModel; any other class throws.
                isAssignableFrom(CameraVideoPreviewFragmentViewModel::class.java) ->

                    CameraVideoPreviewFragmentViewModel(
                        videoPreviewFragmentContainer.cameraDownloadService
                    )

                else -> throw IllegalArgumentException("ViewModel not found")
            }
        } as T
}
