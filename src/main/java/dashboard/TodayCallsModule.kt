/*
 * Dashboard module that inflates the today-calls layout into the given root and mirrors four
 * view-model streams into its text views. Attach finds the views and only then starts observing,
 * tied to the supplied LifecycleOwner, so nothing is shown before attach runs.
 */
package dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.snetconnect.mobile6.R
import app.dashboard2.DashboardModule

class TodayCallsModule(
    private val viewModel: TodayCallsDashboardModuleViewModel,
    private val lifecycleOwner: LifecycleOwner,
    fragment: Fragment
) : DashboardModule() {

    /**
     * Null until attach runs. The setters use safe calls, so values delivered before that are
     * dropped.
     */
    private var totalCallsText: TextView? = null
    private var answeredCallsText: TextView? = null
    private var talkTimeText: TextView? = null
    private var callRatingText: TextView? = null

    override fun attach(context: Context, root: ViewGroup, fragment: Fragment) {
        // "layout_inflater" is the LAYOUT_INFLATER_SERVICE name. With attachToRoot true, inflate
        // returns root, so the lookups below search the whole root.
        val v: View = (context.getSystemService("layout_inflater") as LayoutInflater)
                .inflate(R.layout.dashboard_module_today_calls, root, true)
        totalCallsText = v.findViewById<View>(R.id.todayCallsDashboardModuleTextViewTotalCalls) as TextView?
        answeredCallsText = v.findViewById<View>(R.id.todayCallsDashboardModuleTextViewAnsweredCalls) as TextView?
        talkTimeText = v.findViewById<View>(R.id.todayCallsDashboardModuleTextViewTalkTime) as TextView?
        callRatingText = v.findViewById<View>(R.id.todayCallsDashboardModuleTextViewCallRating) as TextView?
        observe()
    }

    /**
     * Each stream is bound to the lifecycleOwner given to the constructor rather than to the
     * fragment passed to attach.
     */
    fun observe() {
        observe(viewModel.totalCalls, lifecycleOwner) { s: String? -> setTotalCalls(s) }
        observe(viewModel.answeredCalls, lifecycleOwner) { s: String? -> setAnsweredCalls(s) }
        observe(viewModel.talkTime, lifecycleOwner) { s: String? -> setTalkTime(s) }
        observe(viewModel.callRating, lifecycleOwner) { s: Pair<Boolean, String> -> setCallRating(s) }
    }

    private fun setTotalCalls(value: String?) {
        totalCallsText?.text = value
    }

    private fun setAnsweredCalls(value: String?) {
        answeredCallsText?.text = value
    }

    private fun setTalkTime(value: String?) {
        talkTimeText?.text = value
    }

    /**
     * Visibility and text are set independently. For example, (false, "4.5") hides the view but
     * still stores "4.5" as its text.
     */
    private fun setCallRating(value: Pair<Boolean, String>) {
        callRatingText?.visibility = if (value.first) View.VISIBLE else View.GONE
        callRatingText?.text = value.second
    }
}
