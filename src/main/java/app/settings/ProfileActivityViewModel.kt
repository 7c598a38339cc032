/*
 * Bridges the repository's device flow into LiveData for the profile screen and ties event-bus
 * registration to the ViewModel's lifetime. It registers in init and unregisters in onCleared, and
 * refresh starts a fetch whose result reaches devices through the collected flow.
 */
package app.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvavan.glocomgo.ui.settings.RegisteredDeviceModel
import kotlinx.coroutines.launch

class ProfileActivityViewModel(private val repository: DevicesRepository) : ViewModel() {

    private val mutableDevices = MutableLiveData<List<RegisteredDeviceModel>>()
    val devices: LiveData<List<RegisteredDeviceModel>> = mutableDevices

    init {
        repository.registerEventBus()
        consumeRegisteredDevices()
    }

    private fun consumeRegisteredDevices() {
        // Runs until viewModelScope is cancelled on clear. The state flow replays its current
        // value first, so devices begins as an empty list.
        viewModelScope.launch {
            repository.devices.collect {
                mutableDevices.value = it
            }
        }
    }

    override fun onCleared() {
        repository.unregisterEventBus()
        super.onCleared()
    }

    fun refresh() {
        repository.requestDashboardData()
    }
}
