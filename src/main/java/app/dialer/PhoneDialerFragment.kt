/*
 * Shows a dial pad above a list of contact search results and sends every dial, search and menu
 * action through PhoneDialerViewModel. The view model's LiveData values drive the call button
 * state, the pad options, the result list and the missed-calls badge, while the pad and list
 * callbacks call back into the view model. The pad slides down when the results are dragged and
 * slides back up from the show button, from Back, when results become empty, or from a result's
 * action. onViewCreated must set up the contacts synchronizer and factory before anything touches
 * viewModel, and binding is only valid between onCreateView and onDestroyView.
 */
package app.dialer

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.PhoneDialerFragmentBinding
import app.contextmenu.ContextMenuDialogFragment
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.drawer.DrawerActivity
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.phone.dialer.DialerView
import com.zenvavan.glocomgo.ui.phone.dialer.PhoneDialerViewModel
import com.snetconnect.mobile6.R
import dialer.search.DialerSearchResult

class PhoneDialerFragment : Fragment() {


    /**
     * Set in onCreateView and cleared in onDestroyView so the fragment keeps no view after it is
     * torn down; every `!!` access below assumes the view currently exists.
     */
    private var binding: PhoneDialerFragmentBinding? = null

    /**
     * Assigned in onViewCreated; viewModel is created lazily from it, so reading viewModel before
     * that point throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModelFactory: DialerViewModelFactory
    private lateinit var phoneDialerSearchResultAdapter: SearchResultsAdapter
    /**
     * One instance per fragment, handed to the dial pad in onViewCreated so pad events reach the
     * view model.
     */
    private val callHandler = DialerViewCallbacks()
    private val viewModel by viewModels<PhoneDialerViewModel> { viewModelFactory }
    /**
     * Taken from the menu's action view in onPrepareOptionsMenu; until then it is null and badge
     * updates are dropped by the safe calls.
     */
    private var missedCallsBadge: TextView? = null

    /**
     * Observers are bound to viewLifecycleOwner, so they stop with the view and are added again,
     * without duplicates, when the view is recreated.
     */
    private fun observeViewModel() {
        viewModel.callState.observe(viewLifecycleOwner) { callbackState ->
            onCallButtonStateUpdated(callbackState)
        }
        viewModel.connectionAvailable.observe(viewLifecycleOwner) { enabled ->
            onDialerEnabledChanged(enabled)
        }
        viewModel.dialerSearchResult.observe(viewLifecycleOwner) { contacts ->
            onSearchResultsChanged(contacts)
        }
        viewModel.missedCallsCount.observe(viewLifecycleOwner) { text ->
            onMissedCountChanged(text)
        }
        viewModel.dialEnabled.observe(viewLifecycleOwner) { visible ->
            onPadVisibilityChanged(visible)
        }
        viewModel.callbackEnabled.observe(viewLifecycleOwner) { visible ->
            onRecentsChanged(visible)
        }
        viewModel.redialEnabled.observe(viewLifecycleOwner) { visible ->
            onDialButtonsChanged(visible)
        }
        viewModel.callbackVisible.observe(viewLifecycleOwner) { visible ->
            onCallButtonsChanged(visible)
        }
    }

    private fun onDialButtonsChanged(visible: Boolean) {
        viewModel.callNumber(requireContext(), binding!!.dialerView.dialedNumber)
    }

    private fun onCallButtonsChanged(visible: Boolean) {
        viewModel.callNumber(requireContext(), binding!!.dialerView.dialedNumber)
    }

    private fun onCallButtonStateUpdated(state: DialerView.CallButtonState) {
        setCallButtonState(state)
    }

    private fun onDialerEnabledChanged(enabled: Boolean) {
        binding!!.dialerView.setOptionsEnabled(enabled)
    }

    /**
     * An empty result list brings the pad back so the user is not left with a blank list and a
     * hidden pad; the list is submitted in either case.
     */
    private fun onSearchResultsChanged(contacts: List<DialerSearchResult>) {
        if (contacts.isEmpty()) {
            showDialerAnimated()
        }
        phoneDialerSearchResultAdapter.submitList(contacts)
    }

    private fun onMissedCountChanged(missedCount: String) {
        updateMissedCallsBadge(missedCount)
    }

    private fun onPadVisibilityChanged(visible: Boolean) {
        binding!!.dialerView.setNumberOptionsVisible(visible)
    }

    private fun onRecentsChanged(visible: Boolean) {
        viewModel.callNumber(requireContext(), binding!!.dialerView.dialedNumber)
    }


    /**
     * Does nothing while a slide is running or when the pad is already hidden. Visibility changes
     * only when the slide ends, so the pad stays drawn while it moves out and the show button then
     * takes its place.
     */
    private fun hideDialerAnimated() {
        if (binding!!.dialerView.animation != null && !binding!!.dialerView.animation.hasEnded()) return
        if (binding!!.dialerView.visibility == View.INVISIBLE) return

        // Moves only on Y, from 0 to the pad's height. For example, a 600 px tall pad ends 600 px
        // lower, fully below its own bounds, over 200 ms.
        val slideDown = TranslateAnimation(0F, 0F, 0F, binding!!.dialerView.height.toFloat())
        slideDown.duration = 200
        slideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                binding!!.dialerView.visibility = View.INVISIBLE
                binding!!.dialerButton.visibility = View.VISIBLE

            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        binding!!.dialerView.startAnimation(slideDown)
    }

    /**
     * Makes the fragment's own toolbar the activity's action bar with an up button. The casts
     * require the host to be an AppCompatActivity; a DrawerActivity host also syncs its drawer
     * toggle and receives the notification area from this layout.
     */
    private fun setupToolbar(view: View) {
        val toolbar = binding!!.root.findViewById<View>(R.id.activity_module_toolbar) as Toolbar
        toolbar.setTitle(R.string.phone)
        toolbar.subtitle = null;
        val ac = activity as AppCompatActivity
        ac.setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)

        if (activity is DrawerActivity) {
            (activity as DrawerActivity).drawerToggle.syncState()
            (activity as DrawerActivity).setNotificationArea(view.findViewById<View>(R.id.notif_wrapper) as FrameLayout)
        }

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
        // recent-calls badge is never wired.
        setHasOptionsMenu(true)
    }


    /**
     * Turns dial pad events into view model calls; a long click on call dials in callback mode,
     * and a plain click dials normally.
     */
    inner class DialerViewCallbacks : DialerView.DialerCallback {

        /**
         * The special key dials the view model's selfNumber as a normal call, not what is typed on
         * the pad.
         */
        override fun onSpecialKey() {
            handleDial(false, viewModel.selfNumber)
        }

        override fun onNumberChanged(dialedNumber: String) {
            viewModel.callNumber(requireContext(), dialedNumber)
        }

        /**
         * A toast is shown when tryShowFragment reports that it could not open anything for the
         * typed number.
         */
        override fun onMenuClicked() {
            if (!viewModel.tryShowFragment(requireContext(), parentFragmentManager, binding!!.dialerView.dialedNumber)) {
                Toast.makeText(requireContext(), R.string.sms_not_enabled, Toast.LENGTH_LONG).show()
            }
        }

        override fun onCallLongClicked() {
            handleDial(true, binding!!.dialerView.dialedNumber)
        }

        override fun onCallClicked() {
            handleDial(false, binding!!.dialerView.dialedNumber)
        }

        override fun onOptionsClicked() {
            viewModel.placeCall(requireContext(), binding!!.dialerView.dialedNumber)
        }

        /**
         * Clears the pad, then dials, then reacts to the result: no network shows a toast, a
         * callback with no number opens the country prompt, and an empty number puts the view
         * model's dialedNumber back on the pad.
         */
        private fun handleDial(isCallback: Boolean, number: String?) {
            // The pad is cleared before dialing, so every outcome except NUMBER_EMPTY leaves it
            // empty.
            binding!!.dialerView.setDialedNumber("")

            // A null number is passed as an empty string, so the view model decides how to handle
            // it.
            val result = viewModel.dial(requireContext(), number.orEmpty(), isCallback)
            when (result) {
                PhoneDialerViewModel.DialResult2.NO_NETWORK -> {
                    Toast.makeText(requireContext(), getString(R.string.cant_make_call_without_network), Toast.LENGTH_SHORT).show()
                }
                PhoneDialerViewModel.DialResult2.CALLBACK_NO_NUMBER -> {
                    viewModel.showCountryPrompt(requireContext())
                }
                PhoneDialerViewModel.DialResult2.NUMBER_EMPTY -> {
                    binding!!.dialerView.setDialedNumber(viewModel.dialedNumber)
                }
                else -> {
                }
            }
        }
    }

    /**
     * A tap on a result dials it normally and a long press dials in callback mode. Tapping the
     * action puts the number on the pad, and a long press on the action opens a context menu.
     */
    inner class SearchResultCallbacks : SearchResultsAdapter.ResultListener {
        override fun onItemClick(result: DialerSearchResult) {
            binding!!.dialerView.setDialedNumber("")

            viewModel.dial(requireContext(), result.number, false)
        }

        /**
         * Gathers emails from both the extension and the contact info. The chat item is added only
         * for extension results when chat is not disabled in the profile, and the email item only
         * when at least one email was found; details and copy are always added.
         */
        override fun onActionLongClick(result: DialerSearchResult) {
            val fragment = ContextMenuDialogFragment()

            val emails = ArrayList<String>()

            result.extension?.let {
                emails.add(it.getEmail())
            }

            result.contactInfo?.let {
                emails.addAll(it.nonEmptyEmails)
            }

            fragment.setHeaderView(
                    ContextMenuTitles.createTitleView(requireContext(), result.name, result.number, result.avatarUrl))

            if (!App.getInstance().profile.isDisableChat() && DialerSearchResult.ResultType.EXTENSION == result.type) {
                fragment.addItem(ContextMenuUtil.sendMessageItem(requireContext(), result.number))
            }

            if (emails.isNotEmpty()) {
                fragment.addItem(ContextMenuUtil.emailItem(requireContext(), parentFragmentManager, emails))
            }

            fragment.addItem(ContextMenuUtil.dialerDetailsItem(requireContext(), result))

            fragment.addItem(ContextMenuUtil.copyItem(context!!, result.number, getString(R.string.number_copied_to_clipboard)))

            fragment.show(parentFragmentManager, PhoneDialerFragment::class.java.simpleName)
        }

        override fun onActionClick(result: DialerSearchResult) {
            showDialerAnimated()
            binding!!.dialerView.setDialedNumber(result.number)
        }

        override fun onItemLongClick(result: DialerSearchResult) {
            viewModel.dial(requireContext(), result.number, true)
        }
    }


    /**
     * The reverse of hideDialerAnimated. Here visibility flips when the slide starts, so the pad
     * is visible while it rises from one pad-height below to its place, and the show button hides
     * at once.
     */
    private fun showDialerAnimated() {
        if (binding!!.dialerView.animation != null && !binding!!.dialerView.animation.hasEnded()) return
        if (binding!!.dialerView.visibility == View.VISIBLE) return
        val slideUp = TranslateAnimation(0F, 0F, binding!!.dialerView.height.toFloat(), 0F)
        slideUp.duration = 200
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                binding!!.dialerButton.visibility = View.INVISIBLE
                binding!!.dialerView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animation?) {

            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        binding!!.dialerView.startAnimation(slideUp)
    }


    /**
     * The root view is made focusable in touch mode and given focus so it receives key events.
     * Back is consumed only while the pad is hidden; otherwise false lets the normal back handling
     * run.
     */
    private fun installKeyListener(view: View) {
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Back brings the hidden dial pad back instead of leaving the screen
        view.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && (binding!!.dialerView.visibility == View.INVISIBLE)) {
                showDialerAnimated()
                return@setOnKeyListener true
            }
            false
        }
    }

    private fun setCallButtonState(stateVisible: DialerView.CallButtonState) {
        binding!!.dialerView.setCallButtonState(stateVisible)
    }

    /**
     * An empty string hides the badge with INVISIBLE, so it keeps its layout space; "3" shows the
     * badge with the text 3.
     */
    private fun updateMissedCallsBadge(missedCallsCountString: String) {
        if (missedCallsCountString.isEmpty()) {
            missedCallsBadge?.visibility = View.INVISIBLE
        } else {
            missedCallsBadge?.visibility = View.VISIBLE
            missedCallsBadge?.text = missedCallsCountString
        }
    }

    /**
     * The host activity must implement this; the casts in onRecentCallsClicked and handleArguments
     * throw ClassCastException otherwise.
     */
    interface OnRecentCallsListener {
        fun onRecentCallsRequested()
    }

    private fun onRecentCallsClicked(view: View?) {
        // The view model's endCall runs before the host is asked to open recent calls.
        viewModel.endCall()
        (requireActivity() as OnRecentCallsListener).onRecentCallsRequested()
    }

    private fun onShowDialerClicked(v: View?) {
        showDialerAnimated()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.phone_dialer, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PhoneDialerFragmentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        // The synchronizer is released only when the activity is really finishing, so a rotation
        // keeps it; this pairs with initContactsSynchronizer in onViewCreated.
        if (!requireActivity().isChangingConfigurations) {
            App.getInstance().pjsipManager.releaseContactsSynchronizer()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The recent-calls item must have an action view. The badge reference is refreshed each
        // time the menu is prepared, and missedCallsCount must already hold a value or the `!!`
        // below throws.
        val actionView = menu.findItem(R.id.phoneDialerRecentCallsMenuItem).actionView!!
        missedCallsBadge = actionView.findViewById(R.id.recentCallsAlertBadgeMissedCallsCountTextView)

        actionView.setOnClickListener { v -> onRecentCallsClicked(v) }

        val badgeText = viewModel.missedCallsCount.value
        updateMissedCallsBadge(badgeText!!)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // The call state is refreshed on each resume. Key tones come from the dialer settings only
        // when dialing is allowed; null is passed otherwise.
        viewModel.updateCallState(null, null)
        if (viewModel.canDial()) {
            binding!!.dialerView.setKeyTones(viewModel.getDialerSettings())
        } else {
            binding!!.dialerView.setKeyTones(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        installKeyListener(view)

        // Must run before getContactsSynchronizer, whose result is required to be non-null for the
        // factory.
        App.getInstance().pjsipManager.initContactsSynchronizer()

        // The factory has to exist before observeViewModel, which is the first code to touch
        // viewModel.
        viewModelFactory = DialerViewModelFactory(App.getInstance().pjsipManager.getContactsSynchronizer()!!)
        setupToolbar(view)

        // The adapter gets the view lifecycle's coroutine scope, so its work is tied to this view
        // rather than to the fragment.
        phoneDialerSearchResultAdapter = SearchResultsAdapter(SearchResultCallbacks(), viewLifecycleOwner.lifecycle.coroutineScope)
        binding!!.dialerView.setCallback(callHandler)
        binding!!.searchResultsRecyclerView.setAdapter(phoneDialerSearchResultAdapter)
        binding!!.searchResultsRecyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        observeViewModel()

        binding!!.dialerButton.setOnClickListener { v -> onShowDialerClicked(v) }
        binding!!.searchResultsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Slide the dial pad away once the user starts dragging the results
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    // Requires dialerSearchResult to already hold a value; the pad hides only when
                    // there are results to show.
                    if (!viewModel.dialerSearchResult.value!!.isEmpty()){
                        hideDialerAnimated()
                    }
                }
            }

        })

        // Arguments are applied once, and their keys are removed from the fragment's own bundle so
        // a recreated view does not set the number or open recents again.
        val args = arguments
        if(args!=null){
            handleArguments(args)
            args.remove(EXTRA_SHOW_NUMBER)
            args.remove(EXTRA_SHOW_RECENT_CALLS)
        }
    }

    private fun handleArguments(args: Bundle) {
        // getString with a default of "" returns an empty string for a missing key, and an empty
        // number leaves the pad unchanged.
        val dialThisNumber = args.getString(EXTRA_SHOW_NUMBER, "");
        if(dialThisNumber!!.length>0){
            binding!!.dialerView.setDialedNumber(dialThisNumber)
        }

        val jumpToRecents = args.getBoolean(EXTRA_SHOW_RECENT_CALLS, false);
        if(jumpToRecents){
            (requireActivity() as OnRecentCallsListener).onRecentCallsRequested()
        }
    }

    companion object Factory {
        const val EXTRA_SHOW_NUMBER = "EXTRA_SHOW_NUMBER"
        const val EXTRA_SHOW_RECENT_CALLS = "EXTRA_SHOW_RECENT_CALLS"

        /**
         * Both keys are always written, so an empty numberToShow and false together mean the
         * screen just opens the pad.
         */
        fun newInstance(numberToShow: String, showRecentCalls: Boolean): PhoneDialerFragment {
            val fragment = PhoneDialerFragment()
            val args = Bundle()
            args.putString(EXTRA_SHOW_NUMBER, numberToShow)
            args.putBoolean(EXTRA_SHOW_RECENT_CALLS, showRecentCalls)
            fragment.arguments = args
            return fragment
        }
    }
}
