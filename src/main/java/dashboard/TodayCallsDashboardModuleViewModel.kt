/*
 * Turns the store's call counts, talk time and rating flows into display strings held in LiveData.
 * On construction it registers with the store, asks it to update, then starts one collector per
 * metric in viewModelScope; each maps the raw value to text and posts it. The store is
 * unregistered in onCleared, pairing with the register call in init.
 */
package dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TodayCallsDashboardModuleViewModel(
    private val todayCallsDashboardModuleRepository: DashboardStore,
) : ViewModel() {

    /**
     * Each LiveData shows its seed value until its flow first emits.
     */
    private val _totalCalls = MutableLiveData("0")
    private val _answeredCalls = MutableLiveData("0")
    private val _talkTime = MutableLiveData("0")
    private val _callRating = MutableLiveData(Pair(false, "0.0"))

    val totalCalls: LiveData<String>
        get() = _totalCalls

    val answeredCalls: LiveData<String>
        get() = _answeredCalls

    val talkTime: LiveData<String>
        get() = _talkTime

    val callRating: LiveData<Pair<Boolean, String>>
        get() = _callRating

    init {
        todayCallsDashboardModuleRepository.register()
        todayCallsDashboardModuleRepository.updateDashboard()
        consumeTotalCallsCount()
        consumeAnsweredCallsCount()
        consumeTalkTimeInSeconds()
        consumeCallRating()
    }

    private fun consumeTotalCallsCount() {
        viewModelScope.launch {
            todayCallsDashboardModuleRepository.totalCalls.map {
                // Counts above 99999 become "99999+": 100000 gives "99999+", 99999 stays "99999".
                return@map if (it > 99999) "99999+" else it.toString()
            }.collect {
                _totalCalls.postValue(it)
            }
        }
    }

    private fun consumeAnsweredCallsCount() {
        viewModelScope.launch {
            todayCallsDashboardModuleRepository.answeredCalls.map {
                // Same capping as total calls.
                return@map if (it > 99999) "99999+" else it.toString()
            }.collect {
                _answeredCalls.postValue(it)
            }
        }
    }

    private fun consumeTalkTimeInSeconds() {
        viewModelScope.launch {
            todayCallsDashboardModuleRepository.talkTime.map { totalSeconds ->
                // Talk time is capped at one day
                val seconds: Long = if ((totalSeconds) > 86400) 86400 else totalSeconds
                val hours: Long = seconds / 3600
                val minutes: Long = (seconds - 3600 * hours) / 60
                "${hours}h ${minutes}m"
            }.collect {
                _talkTime.postValue(it)
            }
        }
    }

    private fun consumeCallRating() {
        viewModelScope.launch {
            // Billing is read from the store on every emission, not once. The boolean passes
            // through unchanged, and the text is wrapped in parentheses as "(billing rating)".
            todayCallsDashboardModuleRepository.callRating.map { rating ->
                return@map Pair(rating.first, "(${todayCallsDashboardModuleRepository.billing} ${rating.second})")
            }.collect {
                _callRating.postValue(it)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the registration made in init.
        todayCallsDashboardModuleRepository.unregister()
    }
}
