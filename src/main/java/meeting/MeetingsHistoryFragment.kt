/*
 * Shows a searchable, paged list of past meetings, backed by a MeetingViewModel held in the host
 * activity's ViewModelStore, so pastQuery outlives this fragment's view. onViewCreated sets up the
 * toolbar, back handling, the view model, the observers and the calendar URI. Any start, end,
 * deletion or creation event re-runs the search with pastQuery. pastList feeds the adapter, and
 * listState switches between the refresh spinner, the list and the empty text. Typing in the
 * search view waits 500 ms before searching, and a non-empty pastQuery is restored when the menu
 * is rebuilt; leaving through back or up clears it and calls onRetry on the FragmentHost.
 */
package meeting

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import app.binding.MeetingHistoryFragmentBinding
import app.chat.Extension
import app.drawer.DrawerActivity
import app.meeting.recurrence.MeetingItem
import app.model.ChatEntity
import app.model.MediaEntity
import app.model.MeetingDeletedEvent
import app.model.MessageEntity
import app.util.AppUtils
import androidx.paging.PagedList
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MeetingsHistoryFragment : Fragment(), MeetingListAdapter.MeetingListInterface {

    companion object {
        fun newInstance(): MeetingsHistoryFragment = MeetingsHistoryFragment()
    }

    private var _binding: MeetingHistoryFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException because _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var viewModel: MeetingViewModel
    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    /**
     * Created once per fragment instance and reattached to each new RecyclerView; it calls back
     * into this fragment for clicks, contacts and the user id.
     */
    private val adapter = MeetingListAdapter(this)
    /**
     * Holds the calendar URI set by getCalendarURI for the copy menu item; stays "" until that
     * coroutine finishes, or when the result or its calendarUri is null.
     */
    private var searchText: String = ""

    private fun registerBackHandler() {
        val dispatcher = activity?.onBackPressedDispatcher ?: return
        // Tied to viewLifecycleOwner, so the callback is removed with the view and not stacked
        // when the view is recreated.
        dispatcher.addCallback(viewLifecycleOwner) {
            hideKeyboard(requireActivity())
            // pastQuery is cleared before leaving so that onCreateOptionsMenu does not restore the
            // old search on the next visit.
            viewModel.pastQuery = ""
            (requireActivity() as FragmentHost).onRetry()
        }
    }

    private fun getCalendarURI() {
        // The URI arrives asynchronously, so copying it right after the view opens can put "" on
        // the clipboard.
        lifecycleScope.launch {
            searchText = viewModel.getRalvoTor()?.calendarUri.orEmpty()
        }
    }

    private fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view.
        val currentFocusedView: View? = activity.currentFocus

        // With no focused view there is no window token, so the keyboard is left as it is.
        currentFocusedView?.let {
            imm.hideSoftInputFromWindow(currentFocusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Same steps as the back handler, so the up arrow and the back button leave in the same way.
     */
    private fun onNavigateUp(view: View) {
        hideKeyboard(requireActivity())
        viewModel.pastQuery = ""
        (requireActivity() as FragmentHost).onRetry()
    }

    private fun searchWith(query: String) {
        viewModel.searchPastMeetings(query)
    }

    /**
     * Submitting "" routes through the debounced onQueryTextChange. Returning true tells
     * SearchView the close was handled, which replaces its default clear-and-dismiss behaviour.
     */
    private fun clearSearchView(searchView: SearchView): Boolean {
        searchView.setQuery("", true)
        return true
    }

    /**
     * The item is expanded first so the query lands in a visible search field. Setting the query
     * fires onQueryTextChange, which repeats the search after the delay.
     */
    private fun restoreSearch(menu: Menu, searchView: SearchView) {
        menu.findItem(R.id.menu_item_search).expandActionView()
        searchView.onActionViewExpanded()
        searchView.setQuery(viewModel.pastQuery, true)
    }

    /**
     * Swipe refresh fetches the URI again and repeats the current search. The spinner stops only
     * when listState moves to EMPTY or NOT_EMPTY.
     */
    private fun refreshMeetings() {
        getCalendarURI()
        searchWith(viewModel.pastQuery)
    }

    /**
     * All observers use viewLifecycleOwner, so they stop at onDestroyView and are not duplicated
     * on recreation.
     */
    private fun observeViewModel() {
        viewModel.meetingStarted.observe(viewLifecycleOwner) { onFilterChanged(it) }
        viewModel.meetingEnded.observe(viewLifecycleOwner) { onSortChanged(it) }
        viewModel.meetingDeleted.observe(viewLifecycleOwner) { onSearchChanged(it) }
        viewModel.meetingCreated.observe(viewLifecycleOwner) { onStatusChanged(it) }
        viewModel.pastList.observe(viewLifecycleOwner) { onItemsChanged(it) }
        viewModel.listState.observe(viewLifecycleOwner) { onLoadStateChanged(it) }
    }

    /**
     * These four handlers ignore their payload. Each event only repeats the search with the stored
     * pastQuery.
     */
    private fun onFilterChanged(ignore: MessageEntity) = searchWith(viewModel.pastQuery)

    private fun onSortChanged(ignore: ChatEntity) = searchWith(viewModel.pastQuery)

    private fun onSearchChanged(ignore: MeetingDeletedEvent) = searchWith(viewModel.pastQuery)

    private fun onStatusChanged(ignore: MediaEntity) = searchWith(viewModel.pastQuery)

    private fun onItemsChanged(meetings: PagedList<MeetingItem>) {
        // submitList compares the new PagedList against the current one and updates only the rows
        // that changed.
        adapter.submitList(meetings)
    }

    private fun onLoadStateChanged(loadState: MeetingViewModel.LoadingState?) {
        when(loadState) {
            // While loading, the list stays visible, so existing rows remain on screen under the
            // spinner.
            MeetingViewModel.LoadingState.LOADING -> {
                binding.swipeRefreshLayout.isRefreshing = true
                binding.recyclerView.visibility = View.VISIBLE
                binding.emptyHistoryTextView.visibility = View.GONE
            }
            MeetingViewModel.LoadingState.EMPTY -> {
                binding.swipeRefreshLayout.isRefreshing = false
                binding.recyclerView.visibility = View.GONE
                binding.emptyHistoryTextView.visibility = View.VISIBLE
            }
            MeetingViewModel.LoadingState.NOT_EMPTY -> {
                binding.swipeRefreshLayout.isRefreshing = false
                binding.recyclerView.visibility = View.VISIBLE
                binding.emptyHistoryTextView.visibility = View.GONE
            }
            // A null state leaves the views exactly as they were.
            null -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the FragmentManager adds the returned root itself.
        _binding = MeetingHistoryFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Makes this toolbar the activity's support action bar. setHasOptionsMenu(true) is what makes
     * onCreateOptionsMenu run. The notification area is handed over only when the host is a
     * DrawerActivity.
     */
    fun setupToolbar() {
        val toolbar = binding.toolbar.activityModuleToolbar
        toolbar.setTitle(R.string.history)
        toolbar.subtitle = null

        val actionBarActivity = activity as AppCompatActivity?
        actionBarActivity?.setSupportActionBar(toolbar)

        actionBarActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        actionBarActivity?.supportActionBar?.setDisplayShowHomeEnabled(true)

        val listener = requireActivity()
        if (listener is DrawerActivity) {
            listener.setNotificationArea(binding.toolbar.notificationArea)
        }

        binding.toolbar.activityModuleToolbar.setNavigationOnClickListener { onNavigateUp(it) }
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // viewModel is assigned in onViewCreated, which runs before onResume. The list is
        // re-queried each time the fragment returns to the foreground.
        searchWith(viewModel.pastQuery)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the activity or other fragments, so only
        // menu_meeting_history items appear.
        menu.clear()
        inflater.inflate(R.menu.menu_meeting_history, menu)
        val searchView = menu.findItem(R.id.menu_item_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke cancels the pending job, so only text left unchanged for 500 ms is
            // searched. For example, typing "ab" quickly runs one search, for "ab".
            private var searchJob: Job? = null
            // Submit does nothing extra, because searching already happens on text change.
            override fun onQueryTextSubmit(query: String?): Boolean = true
            override fun onQueryTextChange(newText: String?) : Boolean {
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // Null text ends the job without searching.
                    val text = newText ?: return@launch
                    // Wait for typing to settle before searching
                    delay(500L)
                    // Blank text searches only when the stored pastQuery is non-blank. For
                    // example, with pastQuery "abc", clearing the field searches ""; if pastQuery
                    // is already "", no search runs.
                    if (text.isEmpty() || text.isBlank()) {
                        if (viewModel.pastQuery.isNotBlank() && viewModel.pastQuery.isNotEmpty()) {
                            searchWith(text)
                        }
                    } else {
                        searchWith(text)
                    }
                }
                return true
            }
        })
        searchView.setOnCloseListener{ clearSearchView(searchView) }

        // Only a non-empty stored query is restored, and the restore runs through the app's
        // main-thread executor rather than inline.
        if (viewModel.pastQuery.isNotEmpty()) {
            App.getInstance().getExecutors().mainThread().execute {
                restoreSearch(menu, searchView)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Copies whatever searchText holds at the moment of the tap.
            R.id.menu_item_copy_calendar_url -> {
                AppUtils.copyResourceToClipboard(requireContext(), R.string.copied, searchText)
            }
        }
        // Every item, including the copy item, falls through to super, so the return value is
        // always super's result.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        registerBackHandler()

        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())

        val container = App.getInstance().pjsipManager.getMeetingContainer(requireActivity())
        meetingViewModelFactory = MeetingViewModelFactory(container)

        // Scoped to the HostActivity's store, so the factory runs only when that store has no
        // MeetingViewModel yet. A host that is not a HostActivity makes this cast throw
        // ClassCastException.
        viewModel = ViewModelProvider(
            (requireActivity() as HostActivity).viewModelStore,
            meetingViewModelFactory
        ).get(MeetingViewModel::class.java)

        val dividerItemDecoration = DividerItemDecoration(binding.recyclerView.context,
            DividerItemDecoration.VERTICAL)
        binding.recyclerView.addItemDecoration(dividerItemDecoration)
        binding.recyclerView.adapter = adapter

        // The first search does not run here; onResume triggers it after the view is set up.
        observeViewModel()
        getCalendarURI()

        binding.swipeRefreshLayout.setOnRefreshListener { refreshMeetings() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views. The binding getter throws from here until the next onCreateView.
        _binding = null
    }

    override fun onMeetingClick(meetingItem: MeetingItem) {
        // The keyboard is hidden before the host switches screens with the meeting's meetingId.
        hideKeyboard(requireActivity())
        (requireActivity() as FragmentHost).showMessage(meetingItem.meetingId)
    }

    override fun getContact(contactUri: String?): Extension? {
        return viewModel.getExtension(contactUri)
    }

    override fun getUserId(): String {
        // Answers the adapter's user id request with the value from the view model's getTimeZone.
        return viewModel.getTimeZone()
    }
}
