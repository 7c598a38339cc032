/*
 * Puts a tappable two-line entry into the dashboard container when attached, and on each tap asks
 * the view model which form to open. The choice is made at tap time, so a change in what the
 * server offers shows on the next tap.
 */
package feedback

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.attachment.AdvancedFeedbackDialogFragment
import app.dashboard2.DashboardModule
import com.snetconnect.mobile6.R

/**
 * A dashboard entry that opens the feedback form: the advanced one where the server takes it,
 * the plain one elsewhere. Its two lines are built here, as no layout exists for it.
 */
class SubmitFeedbackDashboardModule(
    private val fragment: Fragment,
    private val viewModel: SubmitFeedbackDashboardViewModel
) : DashboardModule() {

    private var entryView: LinearLayout? = null

    override fun attach(context: Context, container: ViewGroup, owner: Fragment) {
        // Converts 16 dp to pixels for the current density, for example 32 px at density 2; toInt
        // drops any fraction.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val entry = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.feedback)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            })
            addView(TextView(context).apply { setText(R.string.feedback_summary) })
            setOnClickListener { openFeedback() }
        }
        entryView = entry
        container.addView(entry)
    }

    private fun openFeedback() {
        val dialog = if (viewModel.isAdvancedFeedback()) AdvancedFeedbackDialogFragment() else FeedbackDialogFragment()
        // Shown through the hosting fragment's child manager, so the dialog belongs to that
        // fragment.
        dialog.show(fragment.childFragmentManager, "SubmitFeedbackDashboardModule")
    }
}
