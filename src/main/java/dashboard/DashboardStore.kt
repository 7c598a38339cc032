/*
 * Holds today's call statistics as read-only StateFlows. They are filled either by a direct
 * updateDashboard call or, after register, by DashboardDataFetched events. String fields are
 * parsed into numbers, and blank or unparseable text falls back to zero.
 */
package dashboard

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.DashboardResponse
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DashboardStore(private val app: App, private val eventBus: EventBus) {

    private val totalCallsFlow: MutableStateFlow<Long> = MutableStateFlow(0L)
    private val answeredCallsFlow: MutableStateFlow<Long> = MutableStateFlow(0L)

    private val talkTimeFlow: MutableStateFlow<Long> = MutableStateFlow(0L)

    /**
     * First is whether the rating is shown and second is the rating text. It starts hidden with
     * "0.0".
     */
    private val callRatingFlow: MutableStateFlow<Pair<Boolean, String>> = MutableStateFlow(Pair(false, "0.0"))

    val totalCalls: StateFlow<Long> = totalCallsFlow.asStateFlow()
    val answeredCalls: StateFlow<Long> = answeredCallsFlow.asStateFlow()

    val talkTime: StateFlow<Long> = talkTimeFlow.asStateFlow()

    val callRating: StateFlow<Pair<Boolean, String>> = callRatingFlow.asStateFlow()


    /**
     * Resolved once from resources when the store is built.
     */
    val billing: String = app.getString(R.string.billing)

    /**
     * The default reads app.dashboard at call time, and a null response leaves every flow at its
     * previous value. For example, totalCalls "" becomes "0" and then 0L, while "12x" fails
     * toLongOrNull and also gives 0L.
     */
    fun updateDashboard(dashboard: DashboardResponse? = app.dashboard) {
        dashboard?.let {
            val tc = if (it.totalCalls.isNullOrBlank()) "0" else it.totalCalls
            val ac = if (it.answeredCalls.isNullOrBlank()) "0" else it.answeredCalls
            val tt = if (it.talkTime.isNullOrBlank()) "0" else it.talkTime
            // A blank rating becomes "0.0" but keeps the response's visibility flag.
            val cr = if (it.callRating.isNullOrBlank()) Pair(it.isCallRatingVisible, "0.0") else Pair(it.isCallRatingVisible, it.callRating)

            totalCallsFlow.value = tc.toLongOrNull() ?: 0L
            answeredCallsFlow.value = ac.toLongOrNull() ?: 0L
            talkTimeFlow.value = tt.toLongOrNull() ?: 0L
            callRatingFlow.value = cr
        }
    }

    fun register() {
        // The isRegistered checks let register and unregister be called more than once without
        // registering twice.
        if (!eventBus.isRegistered(this)) eventBus.register(this)
    }

    fun unregister() {
        if (eventBus.isRegistered(this)) eventBus.unregister(this)
    }

    /**
     * Runs on the main thread. Failed fetches are ignored, so the last successful values stay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashboardDataUpdated(event: PwEvents.DashboardDataFetched) {
        if (event.isSuccess) updateDashboard(event.dashboardResponse)
    }
}
