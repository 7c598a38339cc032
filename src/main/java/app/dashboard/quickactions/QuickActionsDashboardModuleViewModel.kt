/*
 * Exposes three boolean flags from a DashboardActions repository as LiveData and forwards screen
 * actions to that same repository. Construction launches one coroutine per repository flow in
 * viewModelScope, and each one posts every emitted value into its own MutableLiveData until the
 * ViewModel is cleared. The public action methods only pass their arguments on to repository
 * calls, so any flag change they cause reaches observers through the collected flows.
 */
package app.dashboard.quickactions

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class QuickActionsDashboardModuleViewModel(
    private val quickActionsRepository: DashboardActions
) : ViewModel() {

    /**
     * These defaults show until each flow first emits: chat reads as disabled, and SMS and meeting
     * read as not enabled.
     */
    private val _chatDisabledState = MutableLiveData<Boolean>(true)
    private val _smsEnabledState = MutableLiveData<Boolean>(false)
    private val _meetingEnabledState = MutableLiveData<Boolean>(false)

    val chatDisabled: LiveData<Boolean> get() = _chatDisabledState
    val meetingEnabled: LiveData<Boolean> get() = _meetingEnabledState
    val smsEnabled: LiveData<Boolean> get() = _smsEnabledState

    /**
     * Each launch returns at once, so the three collectors run side by side and their call order
     * only sets launch order.
     */
    init {
        consumeChatDisabled()
        consumeSmsEnabled()
        consumeMeetingEnabled()
    }

    private fun consumeChatDisabled() {
        // postValue can be called from any thread, but values posted in quick succession are
        // merged, so observers may see only the latest of them.
        viewModelScope.launch {
            quickActionsRepository.chatDisabledFlow.collect { _chatDisabledState.postValue(it) }
        }
    }

    private fun consumeMeetingEnabled() {
        viewModelScope.launch {
            quickActionsRepository.meetingEnabledFlow.collect { _meetingEnabledState.postValue(it) }
        }
    }

    private fun consumeSmsEnabled() {
        viewModelScope.launch {
            quickActionsRepository.smsEnabledFlow.collect { _smsEnabledState.postValue(it) }
        }
    }

    /**
     * None of the action methods below write the LiveData fields; each one only hands its
     * arguments to a single repository call.
     */
    fun startChat(fragment: Fragment) {
        quickActionsRepository.startMeetingFlow(fragment)
    }

    fun handleShareIntent(context: Context, data: Intent) {
        quickActionsRepository.startChat(context, data)
    }

    fun handleIntent(data: Intent) {
        quickActionsRepository.startConference(data)
    }

    fun handleActivityResult(fragment: Fragment, data: Intent) {
        quickActionsRepository.sendSms(fragment, data)
    }

    fun startMeeting(fragment: Fragment, contactId: Long) {
        // requireContext throws IllegalStateException if the fragment is not attached.
        quickActionsRepository.openChat(fragment.requireContext(), contactId)
    }

    fun enableSmsAction(fragment: Fragment, source: Int, selected: Boolean) {
        quickActionsRepository.startSmsFlow(fragment, source, selected)
    }

    fun enableMeetingAction(fragment: Fragment, source: Int, selected: Boolean) {
        quickActionsRepository.pickContacts(fragment, source, selected)
    }

    fun performAction(fragment: Fragment, source: Int) {
        quickActionsRepository.checkSmsEnabledAndSend(fragment, source)
    }

}
