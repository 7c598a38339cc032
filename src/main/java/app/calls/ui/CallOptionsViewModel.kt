/*
 * Mirrors call-option state from the repository into LiveData for a screen, covering the callback
 * number and switch, call forwarding, and caller ID. Construction asks the repository to register
 * events and load each setting, then launches one coroutine per repository flow. Each coroutine
 * posts every emitted value into a private MutableLiveData, which is exposed only as read-only
 * LiveData. The remaining properties read through to the repository on every access. The events
 * registered in init are unregistered in onCleared.
 */
package app.calls.ui

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Voicemail
import app.notification.ConnectionStatus
import app.util.Logger
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.DashboardResponse
import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CallOptionsViewModel(private val repository: CallOptionsRepository) : ViewModel() {

    /**
     * These initial values, an empty string or false, are what observers see until the matching
     * flow first emits.
     */
    private val callbackInfoText = MutableLiveData<String>("")
    private val forceCallback = MutableLiveData(false)
    private val callbackSwitchEnabled = MutableLiveData(false)

    val callbackInfoTextLive: LiveData<String> = callbackInfoText
    val forceCallbackLive: LiveData<Boolean> = forceCallback
    val callbackSwitchEnabledLive: LiveData<Boolean> = callbackSwitchEnabled

    private val forwardingEnhancedEnabled = MutableLiveData(false)
    private val callForwardingText = MutableLiveData("")
    private val callForwardingState = MutableLiveData(false)
    val forwardingEnhancedEnabledLive: LiveData<Boolean> = forwardingEnhancedEnabled
    val callForwardingTextLive: LiveData<String> = callForwardingText
    val callForwardingStateLive: LiveData<Boolean> = callForwardingState
    private val callerIdBlocked: MutableLiveData<Boolean> = MutableLiveData(false)
    private val callerIdNumber: MutableLiveData<String> = MutableLiveData("")
    val callerIdBlockedLive: LiveData<Boolean> = callerIdBlocked
    val callerIdNumberLive: LiveData<String> = callerIdNumber

    /**
     * Repository registration and loads are requested before the collectors are launched. The
     * collectors live in viewModelScope, so they keep running until the view model is cleared.
     */
    init {
        repository.apply {
            registerEvents()
            // Only the number of phone numbers on the profile is passed here, for example 0 when
            // the profile has none.
            updateCallbackNumber(profile.phoneNumbers.size)
            loadCallbackEnabled()
            loadForwardingEnhanced()
            refreshCallForwarding()
            loadCallerIdEnhanced()
            loadCallerIdNumber()
        }
        consumeCallbackInfoText()
        consumeForceCallback()
        consumeIsCallbackSwitchEnabled()
        consumeForwardingEnhancedEnabled()
        consumeCallForwardingText()
        consumeCallForwardingState()
        consumeCallerIdNumber()
        consumeCallerIdBlocked()
    }

    /**
     * Unlike the LiveData fields above, this and the getters below hold no state of their own.
     * Each read goes to the repository again, so isSettingsEnabled reflects the connection status
     * at the moment it is called.
     */
    val settings: ConnectionStatus
        get() = repository.connectionStatus

    val dashboardResponse: DashboardResponse? get() = repository.dashboardResponse

    val badgeCountLive: LiveData<Int> get() = repository.newVoicemailCountLive

    val preferences: SharedPreferences get() = repository.prefs

    val profile: Profile get() = repository.profile

    val pwService: PwService? get() = repository.pwService

    val itemsLive: LiveData<List<Voicemail>> get() = repository.voicemailLive

    val isSettingsEnabled: Boolean get() = repository.connectionStatus.isEnabled()

    val profileExtension: String
        get() = profile.extension

    val profileName: String
        get() = profile.name

    /**
     * postValue can be called from any thread, but it hands the value to the main thread later. If
     * two values are posted before that happens, observers receive only the second.
     */
    private fun consumeCallForwardingState(): Job {
        return viewModelScope.launch {
            repository.forwardingEnabledFlow.collect {
                callForwardingState.postValue(it)
            }
        }
    }

    private fun consumeCallForwardingText(): Job {
        return viewModelScope.launch {
            repository.forwardingNumberFlow.collect {
                callForwardingText.postValue(it)
            }
        }
    }

    private fun consumeCallbackInfoText(): Job {
        return viewModelScope.launch {
            repository.callbackNumberFlow.collect {
                callbackInfoText.postValue(it)
            }
        }
    }

    private fun consumeCallerIdBlocked(): Job {
        return viewModelScope.launch {
            repository.callerIdEnhancedEnabledFlow.collect {
                callerIdBlocked.postValue(it)
            }
        }
    }

    private fun consumeCallerIdNumber(): Job {
        return viewModelScope.launch {
            repository.callerIdNumberFlow.collect {
                callerIdNumber.postValue(it)
            }
        }
    }

    /**
     * Despite its name, forceCallback simply mirrors callbackEnabledFlow, logging each time a
     * value arrives.
     */
    private fun consumeForceCallback(): Job {
        return viewModelScope.launch {
            repository.callbackEnabledFlow.collect { enabled ->
                Logger.d("CallOptionsViewModel", "collecting callback switch check")
                forceCallback.postValue(enabled)
            }
        }
    }

    private fun consumeForwardingEnhancedEnabled(): Job {
        return viewModelScope.launch {
            repository.forwardingEnhancedEnabledFlow.collect {
                forwardingEnhancedEnabled.postValue(it)
            }
        }
    }

    /**
     * Whether the callback switch is enabled follows callbackNumberValidFlow, so a number reported
     * as invalid disables the switch.
     */
    private fun consumeIsCallbackSwitchEnabled(): Job {
        return viewModelScope.launch {
            repository.callbackNumberValidFlow.collect { enabled ->
                Logger.d("CallOptionsViewModel", "collecting callback switch enabled")
                callbackSwitchEnabled.postValue(enabled)
            }
        }
    }

    /**
     * Unregistering here pairs with registerEvents in init. The flow collectors need no explicit
     * cancel, because viewModelScope is cancelled when the view model is cleared.
     */
    override fun onCleared() {
        repository.unregisterEvents()
        super.onCleared()
    }
}
