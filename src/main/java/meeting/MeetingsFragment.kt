/*
 * Shows the user's upcoming meetings as a paged, searchable list with pull-to-refresh.
 * onViewCreated registers a meeting container with pjsipManager, builds the MeetingViewModel from
 * it and subscribes to its LiveData. Every change event and every lifecycle refresh re-runs the
 * search with the view model's stored upcomingQuery. The paged results go to the adapter, and the
 * loading state switches between the spinner, the list and the empty text. Bottom-sheet actions
 * and menu items hand navigation to the host activity, and onDestroy removes the container
 * registered at view creation.
 */
package meeting

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import app.binding.MeetingsFragmentBinding
import app.drawer.DrawerActivity
import androidx.paging.PagedList
import app.meeting.recurrence.MeetingItem
import app.model.ChatEntity
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.model.ReceiptEntity
import app.util.AppUtils
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MeetingsFragment : Fragment(), MeetingListAdapter.MeetingListInterface,
    BottomSheetActionsDialog.ActionListener {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: MeetingsFragmentBinding? = null
    private lateinit var viewModel: MeetingViewModel
    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private val meetingsAdapter = MeetingListAdapter(this)

    /**
     * Stays empty until fetchCalendarUri finishes, or for good when no account is returned; the
     * copy menu item copies whatever value it holds at that moment.
     */
    private var calendarUri: String = ""

    /**
     * Throws if read outside the view's lifetime, for example from a callback arriving after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = MeetingsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        // The container is registered before it is fetched for the factory; onDestroy removes it
        // again.
        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())
        meetingViewModelFactory =
            MeetingViewModelFactory(
                App.getInstance().pjsipManager.getMeetingContainer(
                    requireActivity()
                )
            )

        // Taking the store from the host activity shares this MeetingViewModel, including
        // upcomingQuery, beyond this fragment instance, so a recreated fragment can restore the
        // earlier search. The factory is used only when the store holds no instance yet.
        viewModel = ViewModelProvider(
            (requireActivity() as HostActivity).getViewModelStore(),
            meetingViewModelFactory
        )[MeetingViewModel::class.java]

        binding.meetingsFloatingActionButton.setOnClickListener {
            onMoreInfoClick(it)
        }

        val context = binding.meetingsRecyclerView.context
        binding.meetingsRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.meetingsRecyclerView.adapter = meetingsAdapter
        // Both calls read the lateinit viewModel, so they must stay after its assignment above.
        observeViewModel()
        fetchCalendarUri()

        binding.meetingsSwipeRefreshLayout.setOnRefreshListener {
            onRefresh()
        }
    }

    fun setupToolbar() {
        val toolbar = binding.toolbar.activityModuleToolbar
        toolbar.setTitle(R.string.meetings)
        toolbar.subtitle = null

        // Use the toolbar as the activity's action bar
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // setSupportActionBar was just called, so the action bar is expected to exist; the !!
        // throws otherwise.
        val actionBar = activity.supportActionBar!!

        // Define action bar elements
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)

        // Sync drawer indicator
        if (requireActivity() is DrawerActivity) {
            val drawerActivity = requireActivity() as DrawerActivity
            drawerActivity.drawerToggle.syncState()
            drawerActivity.notificationArea = binding.toolbar.notificationArea
        }

        // Makes the fragment receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_calendar_history, menu)

        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke cancels the pending job, so only the last change in a 500 ms window
            // searches. For example, typing "a" then "ab" within 200 ms cancels the "a" job during
            // its delay, and only "ab" is searched.
            private var searchJob: Job? = null

            // Submitting does nothing extra because text changes already drive the search.
            override fun onQueryTextSubmit(query: String?) = true

            override fun onQueryTextChange(query: String?): Boolean {
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    if (query == null) return@launch
                    // Debounce typing before searching
                    delay(500)
                    // A blank box searches only if the stored query is not blank. Clearing the box
                    // after a search therefore reloads the unfiltered list, while a blank box with
                    // nothing stored does nothing.
                    when {
                        query.isEmpty() || query.isBlank() -> {
                            if (!viewModel.upcomingQuery.isBlank() &&
                                viewModel.upcomingQuery.isNotEmpty()
                            ) {
                                setQuery(query)
                            }
                        }
                        else -> setQuery(query)
                    }
                }
                return true
            }
        })
        // Clearing with submit=true fires onQueryTextChange with "", which takes the blank branch
        // above. Returning true consumes the close event.
        searchView.setOnCloseListener { clearSearch(searchView) }
        // When a query survives in the shared view model, the search view is reopened with it
        // through the main-thread executor.
        if (viewModel.upcomingQuery.isNotEmpty()) App.getInstance().getExecutors().mainThread().execute {
            restoreSearch(
                menu,
                searchView
            )
        }
    }

    private fun fetchCalendarUri() {
        lifecycleScope.launch {
            // A null account leaves calendarUri as an empty string.
            val account = viewModel.getRalvoTor()
            calendarUri = account?.calendarUri ?: ""
        }
    }

    private fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view there is no window token, so the keyboard is left as it is.
        val view: View? = activity.currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Every refresh in this fragment goes through this single call.
     */
    private fun setQuery(query: String) {
        viewModel.searchUpcomingMeetings(query)
    }

    private fun clearSearch(searchView: SearchView): Boolean {
        searchView.setQuery("", true)
        return true
    }

    private fun restoreSearch(
        menu: Menu,
        searchView: SearchView
    ) {
        menu.findItem(R.id.search).expandActionView()
        searchView.onActionViewExpanded()
        // Submitting the restored text also fires the text listener, which searches again after
        // its debounce.
        searchView.setQuery(viewModel.upcomingQuery, true)
    }

    private fun observeViewModel() {
        viewModel.apply {
            // Each of these five streams ignores its payload and re-runs the current query. The
            // handler names do not describe what the handlers do.
            meetingStarted.observe(viewLifecycleOwner) { onFilterChanged(it) }
            meetingEnded.observe(viewLifecycleOwner) { onSortChanged(it) }
            meetingDeleted.observe(viewLifecycleOwner) { onErrorChanged(it) }
            meetingCreated.observe(viewLifecycleOwner) { onListChanged(it) }
            meetingUpdated.observe(viewLifecycleOwner) { onSearchChanged(it) }
            // Observers bound to viewLifecycleOwner stop at onDestroyView, so they never touch the
            // cleared binding.
            upcomingList.observe(viewLifecycleOwner) { onItemsChanged(it) }
            listState.observe(viewLifecycleOwner) { onStateChanged(it) }
        }
    }

    /**
     * A null or unlisted state leaves all three views as they are.
     */
    private fun onStateChanged(it: MeetingViewModel.LoadingState?) {
        when (it) {
            MeetingViewModel.LoadingState.LOADING -> {
                // The list stays visible during loading, so existing rows remain on screen under
                // the spinner.
                binding.meetingsSwipeRefreshLayout.isRefreshing = true
                binding.meetingsRecyclerView.visibility = View.VISIBLE
                binding.emptyMeetingsTextView.visibility = View.GONE
            }
            MeetingViewModel.LoadingState.EMPTY -> {
                binding.meetingsSwipeRefreshLayout.isRefreshing = false
                binding.meetingsRecyclerView.visibility = View.GONE
                binding.emptyMeetingsTextView.visibility = View.VISIBLE
            }
            MeetingViewModel.LoadingState.NOT_EMPTY -> {
                binding.meetingsSwipeRefreshLayout.isRefreshing = false
                binding.meetingsRecyclerView.visibility = View.VISIBLE
                binding.emptyMeetingsTextView.visibility = View.GONE
            }
            else -> {}
        }
    }

    private fun onFilterChanged(it: MessageEntity?) {
        setQuery(viewModel.upcomingQuery)
    }

    private fun onSortChanged(it: ChatEntity?) {
        setQuery(viewModel.upcomingQuery)
    }

    private fun onErrorChanged(it: MeetingDeletedEvent?) {
        setQuery(viewModel.upcomingQuery)
    }

    private fun onListChanged(it: MediaEntity?) {
        setQuery(viewModel.upcomingQuery)
    }

    private fun onSearchChanged(it: ReceiptEntity?) {
        setQuery(viewModel.upcomingQuery)
    }

    private fun onItemsChanged(meetings: PagedList<MeetingItem>?) {
        meetingsAdapter.submitList(meetings)
    }


    /**
     * The keyboard is hidden before the meeting id is handed to the host activity.
     */
    override fun onMeetingClick(meetingItem: MeetingItem) {
        hideKeyboard(requireActivity())
        (requireActivity() as FragmentHost).showMessage(meetingItem.meetingId)
    }

    /**
     * Both adapter lookups are answered by the view model.
     */
    override fun getContact(displayName: String?) = viewModel.getExtension(displayName)

    override fun getUserId() = viewModel.getTimeZone()

    private fun onMoreInfoClick(view: View) {
        val bottomSheet = BottomSheetActionsDialog.newInstance()
        bottomSheet.setListener(this)
        // The child fragment manager ties the sheet's lifetime to this fragment.
        bottomSheet.show(childFragmentManager, "MoreInfoBottomSheet")
    }

    /**
     * The refresh spinner is cleared later, when listState reports EMPTY or NOT_EMPTY.
     */
    private fun onRefresh() {
        setQuery(viewModel.upcomingQuery)
        fetchCalendarUri()
    }

    override fun onActionFirst() {
        viewModel.attachFragment(this)
    }

    /**
     * All three host flags are false here; only onActionThird sets isScheduleAMeeting.
     */
    override fun onActionSecond() {
        Logger.d("MeetingsFragment", "onCreateMeetingClick")
        val activity: Activity = requireActivity()
        hideKeyboard(activity)
        (requireActivity() as FragmentHost).setControls(
            false, // isScheduleAMeeting
            false, // isMeetingsHistory
            false // isUpcomingMeetings
        )
    }

    override fun onActionThird() {
        Logger.d("MeetingsFragment", "onScheduleMeetingClick")
        (requireActivity() as FragmentHost).setControls(
            true, // isScheduleAMeeting
            false, // isMeetingsHistory
            false // isUpcomingMeetings
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This copies an empty string if the calendar URI has not been fetched yet.
            R.id.menu_item_copy_calendar_url -> {
                AppUtils.copyResourceToClipboard(
                    requireContext(),
                    R.string.copied,
                    calendarUri
                )
            }
            R.id.menu_item_history -> {
                hideKeyboard(requireActivity())
                // Clearing the stored query stops the next onCreateOptionsMenu from restoring this
                // search.
                viewModel.upcomingQuery = ""
                (requireActivity() as FragmentHost).onDismiss()
            }
        }
        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to match the view's
        // lifetime.
        _binding = null
    }

    /**
     * The activity is still attached here, so requireActivity works for notifying the host and
     * removing the meeting container.
     */
    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as HostActivity).onResume3()
        App.getInstance().pjsipManager.removeMeetingContainer(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        // Returning to the fragment re-runs the stored query, so the list reflects changes made
        // elsewhere.
        setQuery(viewModel.upcomingQuery)
    }

    companion object {
        fun newInstance(): MeetingsFragment {
            return MeetingsFragment()
        }
    }
}
