/*
 * Shows the dashboard's recent-calls panel: attach inflates the layout, wires the show-all link,
 * subscribes to the view model's calls and dynamic conferences, and feeds both to one adapter kept
 * for the module's life. Row taps and long presses come back through RecentCallListener and become
 * view-model actions, while the show-all tap and numbers chosen in the edit flow go out to the
 * host through RecentCallsCallback.
 */
package dashboard.recentcalls

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard2.DashboardModule
import app.recent.RecentCallHandler
import com.zenvavan.glocomgo.pw.model.Conference
import com.snetconnect.mobile6.R

class RecentCallsModule(
  private val viewModel: RecentCallsViewModel,
  private val lifecycleOwner: LifecycleOwner,
  private val fragment: Fragment,
  private val callback: RecentCallsCallback
  ) : DashboardModule() {

  private var showAllView: View? = null
  private var recentCallsList: RecyclerView? = null
  private var noRecentCallsView: TextView? = null

  private val adapter = RecentCallsAdapter(emptyList(), RecentCallListener())

  override fun attach(context: Context, root: ViewGroup, fragment: Fragment) {
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // With attachToRoot true, inflate returns root, so the lookups below search the whole
    // container.
    val inflatedView = layoutInflater.inflate(R.layout.dashboard_module_recent_calls, root, true)

    showAllView = inflatedView.findViewById(R.id.recentCallsDashboardModuleTextViewShowAll)
    recentCallsList = inflatedView.findViewById(R.id.recentCallsDashboardModuleRecyclerViewRecentCalls)
    noRecentCallsView = inflatedView.findViewById(R.id.recentCallsDashboardModuleTextViewNoRecentCalls)

    bindShowAllClick()
    // Observing before the list is set up works because updates go into the adapter field, which
    // the list picks up once it is attached.
    observeViewModel()
    setupRecyclerView(context)
  }

  private fun bindShowAllClick() {
    showAllView?.setOnClickListener(::onShowAllClicked)
  }

  private fun onShowAllClicked(view: View) {
    callback.onShowAllRequested()
  }

  private fun observeViewModel() {
    observe(viewModel.recentCalls, lifecycleOwner) {
      onRecentCallsChanged(it)
    }

    observe(viewModel.dynamicConferences, lifecycleOwner) {
      onDynamicConferencesChanged(it)
    }
  }

  private fun onRecentCallsChanged(list: List<RecentCall>) {
    // An empty list shows the placeholder text and hides the list, yet the adapter still receives
    // the empty list.
    if (list.isEmpty()) {
      noRecentCallsView?.visibility = View.VISIBLE
      recentCallsList?.visibility = View.GONE
    } else {
      noRecentCallsView?.visibility = View.GONE
      recentCallsList?.visibility = View.VISIBLE
    }
    adapter.recentCalls = list
  }

  private fun onDynamicConferencesChanged(map: Map<String, Conference>) {
    adapter.conferences = map
  }

  private fun setupRecyclerView(context: Context) {
    recentCallsList?.apply {
      layoutManager = LinearLayoutManager(context)
      adapter = this@RecentCallsModule.adapter
    }
  }

  /**
   * Maps the four adapter events to four view-model actions; requireContext throws if the fragment
   * is no longer attached when a row is touched.
   */
  private inner class RecentCallListener : RecentCallsAdapter.RecentCallsCallback {

    override fun onCallClick(recentCall: RecentCall) {
      val context = fragment.requireContext()
      viewModel.makeCall(context, recentCall)
    }

    override fun onCallLongClick(recentCall: RecentCall) {
      val context = fragment.requireContext()
      viewModel.startCall(context, recentCall)
    }

    override fun onItemClick(recentCall: RecentCall) {
      val context = fragment.requireContext()
      viewModel.makeDirectCall(context, recentCall)
    }

    override fun onItemLongClick(recentCall: RecentCall) {
      val context = fragment.requireContext()
      // The edit flow gets request code 225 as given and reports a chosen number through
      // EditCallCallback to the host.
      viewModel.editAndCall(context, fragment, recentCall, 225, EditCallCallback())
    }
  }

  /**
   * Implemented by the host: onShowAllRequested fires on the show-all tap, onNumberSelected when
   * the edit flow picks a number.
   */
  interface RecentCallsCallback {
    fun onShowAllRequested()
    fun onNumberSelected(number: String)
  }

  private inner class EditCallCallback : RecentCallHandler.EditAndCallCallback {

    override fun onNumberSelected(number: String) {
      callback.onNumberSelected(number)
    }
  }
}
