/*
 * Builds CameraPermissionViewModel from the ServiceHolder's service; any other requested class
 * gets an IllegalArgumentException. The unchecked cast holds because isAssignableFrom has just
 * matched.
 */
package app.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.ServiceHolder

class CameraViewModelFactory(private val container: ServiceHolder) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CameraPermissionViewModel::class.java)) {
            return CameraPermissionViewModel(container.service) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
