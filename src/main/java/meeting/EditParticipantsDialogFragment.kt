/*
 * Shows a dialog for editing a meeting's participant selection, with a participant list child
 * fragment, a search field and a save action in its toolbar. It takes MeetingViewModel from the
 * host activity's ViewModelStore, so it shares pastSelectedParticipants with every other screen
 * that gets the view model the same way. Typing in the search field writes the query into that
 * shared state. Save applies the filter, clears the search and dismisses the dialog. The view
 * model must be set up in onViewCreated before the options menu exists, because the menu listeners
 * and onDestroyView read it.
 */
package meeting

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.App
import app.binding.EditParticipantsBinding
import app.drawer.DrawerActivity
import com.snetconnect.mobile6.R

class EditParticipantsDialogFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws if it is read
     * outside that window.
     */
    private var binding: EditParticipantsBinding? = null
    private val getBinding: EditParticipantsBinding
        get() = binding!!

    /**
     * Set when the options menu is created and null until then, which is why the back key handler
     * checks for null.
     */
    private var searchView: SearchView? = null

    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private lateinit var viewModel: MeetingViewModel

    /* ViewModel */

    private fun initViewModel() {
        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())
        meetingViewModelFactory = MeetingViewModelFactory(
            App.getInstance().pjsipManager.getMeetingContainer(
                requireActivity()
            )
        )
        // Scoping to the activity's ViewModelStore returns the same instance to every fragment
        // that asks for this class there, so edits made here are seen by MeetingEditFragment; the
        // cast throws if the host activity is not a HostActivity.
        viewModel = ViewModelProvider(
            (requireActivity() as HostActivity).viewModelStore,
            meetingViewModelFactory
        )[MeetingViewModel::class.java]

        // Set current participants
        viewModel.pastSelectedParticipants.addSelectedParticipants(viewModel.pastSelectedParticipants.participants.value ?: emptyList())
    }

    /* Factory function */

    companion object {

        fun newInstance(): EditParticipantsDialogFragment {
            return EditParticipantsDialogFragment()
        }
    }

    /* ==================== User interaction ==================== */

    private fun onNavigationClick(view: View) {
        dismiss()
    }

    /* ==================== Setup views ==================== */

    // Add participants fragment
    private fun addParticipantsFragment() {
        // replace swaps out any fragment already in the container, and the child fragment manager
        // ties the list's lifecycle to this dialog.
        val fragment = CreateMeetingParticipantsFragment.newInstance(false)
        childFragmentManager
            .beginTransaction()
            .replace(R.id.participantsFrameLayout, fragment)
            .commit()
    }

    // Key listener
    private fun setupKeyListener() {
        // Key events reach the dialog's own window rather than the activity, so the listener has
        // to be set on the dialog.
        dialog?.setOnKeyListener(this::onDialogKeyDown)
    }

    /**
     * Only the back key's ACTION_UP is handled. With the search expanded, it collapses the action
     * view and consumes the event, so the first back press closes the search and a second one
     * reaches the dialog. Every other key returns false and keeps the default handling.
     */
    private fun onDialogKeyDown(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // If the event was the back button.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // If the search is open.
            if (searchView != null && !searchView!!.isIconified) {
                getBinding.editParticipantsToolbar.activityModuleToolbar.collapseActionView()
                return true
            }
            false
        } else false
    }

    // Setup toolbar
    private fun setupToolbar() {
        // Makes the dialog's own toolbar the activity's support action bar, so the options menu
        // built below is inflated into it.
        with (getBinding.editParticipantsToolbar.activityModuleToolbar) {
            setTitle(R.string.edit_participants)
            subtitle = null

            (requireActivity() as AppCompatActivity).apply {

                // Set support action bar
                setSupportActionBar(this@with)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)

                // Activity implementation
                (requireActivity() as? DrawerActivity)?.let {
                    // Set notification area
                    it.setNotificationArea(getBinding.editParticipantsToolbar.notificationArea)
                }
            }

            // Set navigation click listener
            setNavigationOnClickListener(this@EditParticipantsDialogFragment::onNavigationClick)

            // Set has options menu
            this@EditParticipantsDialogFragment.setHasOptionsMenu(true)
        }
    }

    /* ==================== Override Fragment functions ==================== */

    // Initialize options menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clear previous menu items
        menu.clear()

        // Inflate options menu
        inflater.inflate(R.menu.menu_search_save, menu)

        // Setup search view
        val searchMenuItem = menu.findItem(R.id.menu_item_search)
        // The cast expects menu_item_search to declare a SearchView as its action view; any other
        // view type throws here.
        searchView = searchMenuItem.actionView as SearchView
        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Submitting needs no extra work because the query is already pushed on every change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke writes the raw text, which may be null, into the shared
                // searchQuery.
                viewModel.pastSelectedParticipants.searchQuery.value = newText
                return true
            }
        })
        searchView?.setOnCloseListener(this::onSearchClosed)

        // Setup save button
        val saveMenuItem = menu.findItem(R.id.menu_item_save)
        saveMenuItem.setOnMenuItemClickListener(this::onSaveClick)
    }

    private fun onSearchClosed(): Boolean {
        // Submitting an empty query fires onQueryTextChange with an empty string, which resets
        // searchQuery. Returning true tells SearchView that the listener has handled the close,
        // which replaces its default clearing and iconifying.
        searchView!!.setQuery("", true)
        return true
    }

    private fun onSaveClick(item: MenuItem): Boolean {
        // The filter is applied while the search query is still set, and the query is cleared
        // before the dialog goes away.
        viewModel.pastSelectedParticipants.applyFilter()
        viewModel.pastSelectedParticipants.clearSearch()
        dismiss()
        return true
    }

    // Get View on Create view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = EditParticipantsBinding.inflate(inflater, container, false)
        return getBinding.root
    }

    // Release binding reference on Destroy View
    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here as well covers dismissal by back key or navigation, not only save, so a
        // leftover query does not carry over to the next opening.
        viewModel.pastSelectedParticipants.clearSearch()
        binding = null
    }

    // Initialize view when VIew created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupKeyListener()
        // Order matters: the key listener needs only the dialog, but the menu that follows
        // setupToolbar uses viewModel, so the view model is initialised first.
        initViewModel()
        setupToolbar()

        addParticipantsFragment()
    }

    override fun getTheme(): Int {
        // DialogFragment applies this style when it builds the dialog.
        return R.style.DialogTheme
    }
}
