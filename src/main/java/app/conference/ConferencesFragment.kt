/*
 * Shows the conference list in a SwipeRefreshLayout built in code and routes every action to
 * ConferencesViewModel, which sits on the shared conferences controller that onCreate sets up and
 * onDestroy releases. The start menu item and a row tap pass the view model a request code; the
 * Intent that comes back in onActivityResult goes to the view model again, an invite first tagged
 * with the number of the conference that was tapped.
 */
package app.conference

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.snetconnect.mobile6.R
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.phone.ConferenceModel

/**
 * The conferences tab: static and instant conferences with their participants. A tap on the call
 * button joins a conference, a tap on the row invites participants into it, pulling down fetches
 * the active calls again and the menu starts a new conference.
 */
class ConferencesFragment : Fragment(), ConferencesAdapter.ConferenceListener {

    private lateinit var viewModel: ConferencesViewModel
    private lateinit var adapter: ConferencesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val services = App.getInstance().pjsipManager
        // init must run before getConferencesController(), whose null result would make the !!
        // throw.
        services.initConferencesController()
        viewModel = ViewModelProvider(this, ConferencesViewModelFactory(services.getConferencesController()!!))
            .get(ConferencesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        adapter = ConferencesAdapter(this)
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        val refreshLayout = SwipeRefreshLayout(context)
        refreshLayout.addView(recyclerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // When the view model is ready, nothing here stops the spinner; it then follows
        // viewModel.refreshing, observed below.
        refreshLayout.setOnRefreshListener {
            // Without a connection nothing is fetched and the spinner stops at once.
            if (!viewModel.isReady()) refreshLayout.isRefreshing = false
        }
        // Both observers use viewLifecycleOwner, so they end with this view and are not added
        // twice when the view is rebuilt while the fragment lives.
        viewModel.conferences.observe(viewLifecycleOwner) { adapter.setConferences(it) }
        viewModel.refreshing.observe(viewLifecycleOwner) { refreshLayout.isRefreshing = it }
        return refreshLayout
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, MENU_START_CONFERENCE, Menu.NONE, R.string.start_conference_title)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_START_CONFERENCE) {
            viewModel.addParticipants(this, REQUEST_START_CONFERENCE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onConferenceClick(conference: ConferenceModel) {
        // Stored so that the result, which comes back without it, can be tagged with this
        // conference's number in onActivityResult.
        invitedConference = conference
        viewModel.handleFragmentResult(this, REQUEST_INVITE, false)
    }

    override fun onCallClick(conference: ConferenceModel) {
        if (viewModel.canJoinConference(requireContext(), conference)) {
            viewModel.joinConference(requireContext(), conference)
        }
    }

    private var invitedConference: ConferenceModel? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are dropped, so neither a start nor an invite
        // happens.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_START_CONFERENCE -> viewModel.handleJoinResult(data)
            REQUEST_INVITE -> {
                // CreateConference.start reads this same extra name to add the picked numbers into
                // that conference's call; with no stored conference the Intent goes on untagged.
                invitedConference?.let { data.putExtra("EXTRA_CONFERENCE_NUMBER", it.number) }
                viewModel.handleInviteResult(data)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases what onCreate initialised, pairing each initConferencesController() with one
        // release.
        App.getInstance().pjsipManager.releaseConferencesController()
    }

    companion object {
        /**
         * Menu item ids and request codes are separate spaces, so sharing the value 1 does not
         * clash.
         */
        private const val MENU_START_CONFERENCE = 1
        private const val REQUEST_START_CONFERENCE = 1
        private const val REQUEST_INVITE = 2
    }
}
