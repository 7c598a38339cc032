/*
 * Shows the user's SMS conversations in a list fed by the search view model's results LiveData,
 * and swaps in an empty-state text when a result list is empty. Views are built in onCreateView
 * and onViewCreated, and onActivityCreated then adds the menu, drawer notification area and
 * results observer, which need that view to exist. Search text posted as criteria is wrapped in %,
 * and closing the search posts an empty string. The floating button opens a contact picker with
 * request code 1, whose result goes to the repository, while adapter callbacks open a conversation
 * or show a delete menu.
 */
package app.sms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.binding.SmsListBinding
import app.chat.SmsConversationWithLastMessage
import app.conference.DividerDecoration
import app.contextmenu.ContextMenuDialogFragment
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.drawer.DrawerActivity
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.zenvavan.glocomgo.ui.sms.SmsActivity
import com.snetconnect.mobile6.R

class SmsListFragment : Fragment(), SmsListAdapter.Callback {

    /**
     * Scoped to this fragment, so it is kept across configuration changes of the fragment but not
     * shared with the host activity.
     */
    private val viewModel: SmsSearchViewModel by viewModels()

    /**
     * Throws if read while _binding is null, so it may only be used after onCreateView has
     * assigned it.
     */
    private val binding get() = _binding!!
    private var _binding: SmsListBinding? = null

    companion object Factory {
        /**
         * Attaches an empty arguments bundle, so arguments is non-null on instances made here.
         */
        fun create(): Fragment = SmsListFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Built once per fragment instance and re-attached to each new RecyclerView in setupList; it
     * reports taps back through this fragment's Callback methods.
     */
    private val adapter = SmsListAdapter(this)

    /**
     * Runs after onViewCreated, which is why setupNotifications can find notif_wrapper in view and
     * setupLiveData can use viewLifecycleOwner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setupNotifications()
        setupLiveData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SmsListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupSendButton()
        setupList()
    }

    override fun onSmsSelected(context: Context, sms: SmsConversationWithLastMessage) {
        SmsActivity.LAUNCHER.start(context, sms.toPhoneNumber())
    }

    /**
     * Sending needs a filed SMS number on the profile; when there is none the button is disabled
     * and gets no click listener.
     */
    private fun setupSendButton() {
        if (App.getInstance().profile.filedSmsNumber.isNullOrEmpty()) {
            binding.smsListFloatingActionButton.isEnabled = false
        } else {
            binding.smsListFloatingActionButton.isEnabled = true
            binding.smsListFloatingActionButton.setOnClickListener {
                // Request code 1 is the value onActivityResult checks before passing picked
                // contacts on.
                startActivityForResult(PickContactsActivity.newContactsIntent(context,
                    arrayListOf()), 1)
            }
        }
    }

    private fun setupList() {
        binding.smsListRecyclerView.adapter = adapter
        binding.smsListRecyclerView.addItemDecoration(DividerDecoration(context))
    }

    /**
     * The layout's toolbar becomes the support action bar with Up shown, but only when the host is
     * an AppCompatActivity; other hosts keep the toolbar with just its title.
     */
    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.activity_module_toolbar).apply {
            title = getString(R.string.sms)
        }
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).run {
                setSupportActionBar(toolbar)
                val bar = supportActionBar
                bar?.setDisplayHomeAsUpEnabled(true)
                bar?.setDisplayShowHomeEnabled(true)
            }
        }
    }

    private fun setupLiveData() {
        Logger.log("SmsListFragment", "observeSmsConversations")
        // Seeds the criteria with an empty string, the same value the search close listener
        // restores.
        viewModel.getSearchCriteria().postValue("")
        // Bound to the view lifecycle, so updates stop when the view is destroyed and a recreated
        // view registers a fresh observer.
        viewModel.getResults().observe(viewLifecycleOwner, Observer {
            Logger.log("SmsListFragment", "it is empty: ${it.isEmpty()}")
            if (!it.isEmpty()) {
                showList()
                adapter.setConversations(it)
            } else {
                showEmpty()
            }

            // Refreshed on every emission, whether the list or the empty text is shown.
            updateSubtitle()
        })
    }

    /**
     * The subtitle is the filed SMS number, or the not-enabled message when that number is empty.
     */
    private fun updateSubtitle() {
        if (App.getInstance().profile.filedSmsNumber.isNotEmpty()) {
            view?.findViewById<Toolbar>(R.id.activity_module_toolbar)!!.subtitle = App.getInstance().profile.filedSmsNumber
        } else {
            view?.findViewById<Toolbar>(R.id.activity_module_toolbar)!!.subtitle = context?.getString(R.string.sms_not_enabled_for_extension)
        }
    }

    /**
     * Only a DrawerActivity host gets its drawer toggle synced and this fragment's notif_wrapper
     * frame as its notification area.
     */
    private fun setupNotifications() {
        if (activity is DrawerActivity) {
            val moduleActivity = activity as DrawerActivity
            moduleActivity.drawerToggle.syncState()
            moduleActivity.setNotificationArea(view?.findViewById<FrameLayout>(R.id.notif_wrapper))
        }
    }

    private fun showList() {
        binding.smsListRecyclerView.visibility = View.VISIBLE
        binding.emptySmsListTextView.visibility = View.GONE
    }

    private fun showEmpty() {
        binding.smsListRecyclerView.visibility = View.GONE
        binding.emptySmsListTextView.visibility = View.VISIBLE
    }

    /**
     * The context is cast to AppCompatActivity to reach its fragment manager, and true is always
     * returned once the menu is shown.
     */
    override fun showSmsDialog(context: Context, sms: SmsConversationWithLastMessage): Boolean {
        ContextMenuDialogFragment().apply {
            setHeaderView(ContextMenuTitles.smsTitleView(context, sms))
            addItem(ContextMenuUtil.deleteSmsItem(context, sms))
        }.show((context as AppCompatActivity).supportFragmentManager, "SmsListAdapter")
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled picks, other request codes and results without data.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            viewModel.getRepository().onContactsPicked(
                requireContext(), parentFragmentManager, data,
                viewModel.getRepository().createChangeListener(requireContext()),
                viewModel.getRepository().createValidateListener(requireContext())
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Logger.log("SmsListFragment", "onCreateOptionsMenu: ")
        inflater.inflate(R.menu.menu_sms_list, menu)
        updateSubtitle()
        // Without a search item in the inflated menu, no search listeners are set.
        val item = menu.findItem(R.id.sms_search) ?: return
        if (item.actionView is SearchView) {
            val search = (item.actionView as SearchView)
            search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    Logger.log("SmsListFragment", "query: $query")
                    // The query is wrapped in % on both sides, so "bob" is posted as "%bob%"; text
                    // changes below do the same on every keystroke.
                    viewModel.getSearchCriteria().postValue("%${query}%")
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    Logger.log("SmsListFragment", "newText: $newText")
                    viewModel.getSearchCriteria().postValue("%${newText}%")
                    return true
                }
            })
            // Returning true tells SearchView not to run its default clear-and-collapse step,
            // while the criteria is reset to the initial empty value.
            search.setOnCloseListener {
                Logger.log("SmsListFragment", "Some code")
                viewModel.getSearchCriteria().postValue("")
                true
            }
        }
    }
}
