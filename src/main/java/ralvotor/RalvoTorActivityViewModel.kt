/*
 * Copies the repository's enabled flow into LiveData for observers, and passes enable requests
 * straight back to the repository.
 */
package ralvotor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class RalvoTorActivityViewModel(
    val repository: RalvoTorRepository
) : ViewModel() {

    /**
     * Reports false until the flow's first value arrives.
     */
    private val mutableEnabled = MutableLiveData<Boolean>(false)
    val enabled: LiveData<Boolean> = mutableEnabled

    init {
        // The collection runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch {
            collectEnabled()
        }
    }

    private suspend fun collectEnabled() {
        repository
            .observeEnabled()
            .collect {
                // postValue can be called from any thread, and if several values arrive before the
                // main thread runs, only the last is delivered.
                mutableEnabled.postValue(it)
            }
    }

    fun setEnabled(enabled: Boolean) {
        repository.setEnabled(enabled)
    }
}
