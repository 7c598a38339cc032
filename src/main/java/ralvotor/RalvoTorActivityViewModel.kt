package ralvotor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.d

class RalvoTorActivityViewModel(
    val repository: RalvoTorRepository
) : ViewModel() {

    /**
     * Starts false so observers get a value before the flow first emits.
     */
    private val mutableEnabled = MutableLiveData<Boolean>(false)
    val enabled: LiveData<Boolean> = mutableEnabled

    init {
        // Collection is tied to viewModelScope, so it stops when the view model is cleared.
        viewModelScope.d {
            collectEnabled()
        }
    }

    private suspend fun collectEnabled() {
        repository
            .observeEnabled()
            .b {
                mutableEnabled.m(it)
            }
    }

    fun setEnabled(enabled: Boolean) {
        repository.setEnabled(enabled)
    }
}
