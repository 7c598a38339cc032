/*
 * Backs the developer options screen. It exposes a feature flag list as LiveData and keeps the log
 * file list, title, loading and meeting flags as Compose state, forwarding user actions to the
 * repository. At construction it initializes the repository and launches three flow collections in
 * viewModelScope, so they stop when the view model is cleared. Each collection uses a collector
 * that writes into this view model's state. The feature flag flow is collected only when
 * collectFeatureFlags is called.
 */
package devoptions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent

import debug.model.FeatureFlagCompose
import debug.model.LogFileInfoModel

import java.text.SimpleDateFormat
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DevOptionsActivityViewModel(private val devOptionsRepository: DevOptionsRepository) : ViewModel() {

    private val title: MutableState<String> = mutableStateOf("Developer options")
    /**
     * Seeded once with the list that buildAllFlags makes from the repository's flags.
     * LogFileDateCollector later rebuilds it from its own current entries, so which flags appear
     * is fixed here and only their third value changes.
     */
    internal val logFilesState = MutableLiveData<List<FeatureFlagCompose>>(
        FeatureFlagCompose.buildAllFlags(devOptionsRepository.featureFlags())
    )
    val logFiles: LiveData<List<FeatureFlagCompose>> = logFilesState
    private val devOptionsItems: MutableState<List<LogFileInfoModel>> = mutableStateOf(listOf())
    private val loading: MutableState<Boolean> = mutableStateOf(false)
    private val meetingEnabledModify: MutableState<Boolean> = mutableStateOf(true)
    private val meetingEnabled: MutableState<Boolean> = mutableStateOf(true)
    private val sdfDate = SimpleDateFormat("dd-MM-yyyy")

    init {
        devOptionsRepository.initialize()
        viewModelScope.launch {
            devOptionsRepository.logFilesFlow().collect(DevOptionsListCollector(this@DevOptionsActivityViewModel))
        }
        collectMeetingEnabledModifyFlag()
        collectMeetingEnabledFlag()
    }

    /**
     * Reads the current Compose value and asks the repository to store its inverse: true leads to
     * setMeetingEnabledModify(false). The local state changes only when meetingEnabledModifyFlow
     * emits, and toggleMeetingEnabled below follows the same pattern.
     */
    fun toggleMeetingEnabledModify() {
        val currentMeetingEnabledModifyValue: Boolean = getMeetingEnabledModify()
        devOptionsRepository.setMeetingEnabledModify(!currentMeetingEnabledModifyValue)
    }

    /**
     * Unlike the other flows, this one is not started in init. The returned Job lets the caller
     * cancel the collection, and each call launches another collector over the same list.
     */
    fun collectFeatureFlags(): Job = viewModelScope.launch {
        devOptionsRepository.featureFlagsFlow().collect(LogFileDateCollector(this@DevOptionsActivityViewModel))
    }

    private fun collectMeetingEnabledFlag(): Job {
        return viewModelScope.launch {
            devOptionsRepository.meetingEnabledFlow()
                .collect(MeetingEnabledCollector(this@DevOptionsActivityViewModel))
        }
    }

    private fun collectMeetingEnabledModifyFlag(): Job {
        return viewModelScope.launch {
            devOptionsRepository.meetingEnabledModifyFlow()
                .collect(MeetingEnabledModifyCollector(this@DevOptionsActivityViewModel))
        }
    }

    fun loadDevOptions() {
        devOptionsRepository.loadDevOptions()
    }

    fun processLogFile(logFileId: UUID) {
        devOptionsRepository.processLogFile(logFileId)
    }

    /**
     * Suspends until the repository's channel delivers one Boolean, then returns it as the
     * download outcome. If the channel closes without sending, receive throws instead of
     * returning.
     */
    suspend fun downloadLogFile(logFileId: UUID): Boolean {
        val result = devOptionsRepository.downloadLogFile(logFileId)
        val downloaded = result.receive()
        // Only the first result is needed, so the channel is closed afterwards.
        result.cancel()
        return downloaded
    }

    fun getTitle(): String = title.value
    fun getDevOptionsItems(): List<LogFileInfoModel> = devOptionsItems.value
    fun getMeetingEnabled(): Boolean = meetingEnabled.value
    fun getMeetingEnabledModify(): Boolean = meetingEnabledModify.value
    fun getLoading(): Boolean = loading.value

    /**
     * Launched in viewModelScope so callers need not suspend, and the call is cancelled along with
     * that scope.
     */
    fun sendFakeEvent(event: FeatureUpdatedEvent) {
        viewModelScope.launch {
            devOptionsRepository.sendFakeEvent(event)
        }
    }

    fun setTitle(title: String) {
        this.title.value = title
    }

    fun setDevOptionsItems(devOptionsItems: List<LogFileInfoModel>) {
        this.devOptionsItems.value = devOptionsItems
    }

    fun setMeetingEnabled(meetingEnabled: Boolean) {
        this.meetingEnabled.value = meetingEnabled
    }

    fun setMeetingEnabledModify(meetingEnabledModify: Boolean) {
        this.meetingEnabledModify.value = meetingEnabledModify
    }

    fun toggleMeetingEnabled() {
        devOptionsRepository.setMeetingEnabled(!getMeetingEnabled())
    }

}
