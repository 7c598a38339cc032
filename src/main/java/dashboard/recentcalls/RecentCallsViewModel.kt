/*
 * Turns the repository's recent-call rows into display-ready RecentCall values and republishes
 * dynamic conferences, each as LiveData that the dashboard module observes. Both collectors start
 * in init on viewModelScope and stop when the view model is cleared. Call actions forward to the
 * repository along with the current conference map, and editAndCall finds the original row by
 * number in a map filled during conversion.
 */
package dashboard.recentcalls

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.ConversationItem
import app.recent.RecentCallHandler
import app.util.TimeFormatter
import com.zenvavan.glocomgo.pw.model.Conference
import com.google.gson.Gson
import kotlinx.coroutines.launch

class RecentCallsViewModel (
  private val repository: RecentCallsRepository
) : ViewModel() {

  private val recentCallsData = MutableLiveData<List<RecentCall>>(emptyList())
  private val dynamicConferencesData = MutableLiveData<Map<String, Conference>>(emptyMap())

  val recentCalls: LiveData<List<RecentCall>> = recentCallsData
  val dynamicConferences: LiveData<Map<String, Conference>> = dynamicConferencesData

  /**
   * Keyed by number and never cleared: the latest row for a number wins, and numbers from earlier
   * emissions stay.
   */
  private val groupedCallsByNumber = HashMap<String, ConversationItem>()

  init {
    consumeRecentCalls(repository.gson)
    consumeDynamicConferences()
  }

  private fun consumeDynamicConferences() {
    viewModelScope.launch {
      repository.conferences.collect {
        // Already keyed by conference number, the key the adapter and the call helpers look up.
        dynamicConferencesData.value = it
      }
    }
  }

  private fun consumeRecentCalls(gson: Gson) {
    viewModelScope.launch {
      // Each emission rebuilds the whole list, so the observer always gets a full replacement.
      repository.getRecentCalls().collect { recentCalls ->
        val recentCallList = ArrayList<RecentCall>()

        for (groupedRecentCall in recentCalls) {
          val number = groupedRecentCall.number

          groupedCallsByNumber[number] = groupedRecentCall

          // Type 0 takes its avatar hash by number
          val avatar = if (groupedRecentCall.type == 0) {
            repository.getAvatarHash(number)
          } else {
            groupedRecentCall.avatar
          }

          // Must run before emails is read below.
          groupedRecentCall.parseEmails(gson)

          // isCallable comes from hasValidNumber, while the three flags are derived from type
          // inside RecentCall.
          val recentCall = RecentCall(
            name = groupedRecentCall.name,
            callName = groupedRecentCall.displayName,
            number = number,
            avatar = avatar,
            time = TimeFormatter.getHourMinuteFormat(groupedRecentCall.date),
            directionImageResource = groupedRecentCall.directionIcon,
            isCallable = groupedRecentCall.hasValidNumber(),
            type = groupedRecentCall.type,
            emails = groupedRecentCall.emails
          )
          recentCallList.add(recentCall)
        }

        // Setting value directly works because viewModelScope runs on the main dispatcher.
        recentCallsData.value = recentCallList
      }
    }
  }

  fun makeCall(context: Context, recentCall: RecentCall) {
    // dynamicConferences starts as an empty map, so a call made before the first emission passes
    // an empty map rather than null.
    repository.makeCall(context, recentCall, dynamicConferences.value)
  }

  fun startCall(context: Context, recentCall: RecentCall) {
    repository.startCall(context, recentCall)
  }

  fun makeDirectCall(context: Context, recentCall: RecentCall) {
    repository.makeDirectCall(context, recentCall, dynamicConferences.value)
  }

  fun editAndCall(context: Context, fragment: Fragment, recentCall: RecentCall, requestCode: Int, editAndCallCallback: RecentCallHandler.EditAndCallCallback) {
    // When the number has no stored row, nothing happens.
    val groupedRecentCall = groupedCallsByNumber[recentCall.number]
    groupedRecentCall?.let {
      repository.editAndCall(context, fragment, groupedRecentCall, requestCode, editAndCallCallback)
    }
  }
}
