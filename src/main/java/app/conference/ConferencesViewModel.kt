/*
 * Turns the repository's call flows into LiveData for a conference list screen, and passes join,
 * dial and result-handling calls straight to that repository. Construction launches two collectors
 * in viewModelScope. One merges recent calls with observed calls into the displayed order, and the
 * other copies the call state into refreshing. Construction then calls hangUp, and clearing the
 * model calls endCall. Both collectors stop when viewModelScope is cancelled.
 */
package app.conference

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ConferencesViewModel(
    conferencesFragmentRepository: PhoneCallActions,
) : ViewModel() {

    private val repository = conferencesFragmentRepository
    /**
     * Starts as an empty list, so observers see no conferences rather than no value before the
     * first merged emission.
     */
    private val mutableConferences = MutableLiveData<List<ConferenceModel>>(emptyList())
    private val mutableRefreshing = MutableLiveData(false)

    val conferences: LiveData<List<ConferenceModel>> = mutableConferences
    val refreshing: LiveData<Boolean> = mutableRefreshing

    init {
        loadConferences()
        loadIsRefreshingState()
        repository.hangUp()
    }

    override fun onCleared() {
        repository.endCall()
        super.onCleared()
    }

    fun joinConference(context: Context, conference: ConferenceModel) =
        repository.callEntry(context, conference)

    fun canJoinConference(context: Context, conference: ConferenceModel): Boolean =
        repository.canCall(context, conference)

    fun addParticipants(fragment: Fragment, requestCode: Int) =
        repository.startCallForResult(fragment, requestCode)

    fun handleJoinResult(data: Intent) =
        repository.onCallIntent(data)

    fun handleInviteResult(data: Intent) =
        repository.onDialIntent(data)

    fun isReady(): Boolean =
        repository.isCallActive()

    fun callConference(context: Context, conference: ConferenceModel) =
        repository.dialNumber(context, conference.uid)

    fun handleFragmentResult(fragment: Fragment, requestCode: Int, b: Boolean) =
        repository.startCallFromFragment(fragment, requestCode, b)

    private fun loadConferences() {
        viewModelScope.launch {
            repository.recentCalls
                .combine(repository.observeRecentCalls(), ::combineLists)
                .collect {
                    mutableConferences.value = it
                }
        }
    }

    private fun loadIsRefreshingState() {
        viewModelScope.launch {
            repository.observeCallState().collect {
                mutableRefreshing.value = it
            }
        }
    }

    private fun combineLists(
        initialList: List<ConferenceModel>,
        activeConferences: List<ConferenceModel>,
    ): List<ConferenceModel> {
        val activeShuffledConferences = activeConferences.filter { it.participantCount >= 1 }
        val emptyConferences = activeConferences.filter { it.participantCount == 0 }

        // If the user does not have the necessary permission for seeing all conferences,
        // only the conferences they take part in will be displayed
        val visibleConferences = if (repository.hasPermission()) {
            initialList
        } else {
            initialList.filter {
                it.hasParticipant(repository.callerId, repository.displayName)
            }
        }

        // Example: observed counts [2, 0, 1] and recent [A, B] give [count 2, count 1, A, B, count
        // 0], because filter keeps order. Observed entries with a negative count fall into neither
        // part and are dropped.
        return activeShuffledConferences + visibleConferences + emptyConferences
    }
}
