/*
 * Creates only DevOptionsActivityViewModel, passing the container's apiClient in as its
 * repository. The cast to T holds because the class check passed, and any other requested class
 * makes create throw IllegalArgumentException.
 */
package devoptions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zenvavan.glocomgo.ApiComponents

class DevOptionsViewModelFactory(private val devOptionsActivityContainer: ApiComponents) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(DevOptionsActivityViewModel::class.java)) {
            return DevOptionsActivityViewModel(devOptionsActivityContainer.apiClient) as T
        } else {
            throw IllegalArgumentException("View model not found")
        }
    }
}
