/*
 * Shows one meeting's details and participants and lets the user join, start, end, delete, clone
 * or edit it, depending on the meeting's status and whether the user is the host. The meeting id
 * comes from the fragment arguments. Each resume with an id asks the shared MeetingViewModel to
 * load the meeting, and the observer in observeViewModel copies the result into fields, derives
 * meetingType and isOrganizer, then fills the views, menu and buttons. Button handlers check
 * isMeetingsEnabled, run server calls on Dispatchers.IO inside lifecycleScope and toggle the
 * progress overlay around them. Edit and clone hand a prepared meeting and participant list to the
 * view model and then call the host's setControls, while back, delete and the meetingDeleted event
 * return through the host's onRetry.
 */
package meeting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.binding.FragmentMeetingInfoBinding
import app.drawer.DrawerActivity
import app.meeting.RequestParticipant
import app.meeting.model.Did
import app.meeting.recurrence.MeetingItem
import app.meeting.recurrence.MeetingParticipantItem
import app.meeting.recurrence.ScheduleMeetingViewModel as ParticipantsManager
import app.util.AppUtils
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeetingInfoFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is cleared there so
     * the fragment does not keep the destroyed view tree.
     */
    private var _binding: FragmentMeetingInfoBinding? = null

    /**
     * Non-null accessor for the binding; calling it before onCreateView or after onDestroyView
     * throws a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Set from the arguments, then overwritten by updateMeetingType with the loaded item's id;
     * when it is null, onViewCreated skips all setup.
     */
    private var meetingId: String? = null
    /**
     * Latest item pushed by the view model; the menu, dialogs, edit and clone read it, so they act
     * on nothing until the first load arrives.
     */
    private var currentMeetingItem: MeetingItem? = null
    /**
     * Null until a meeting with status 0, 1 or 2 has been loaded; while it is null, the menu and
     * button updates leave visibility unchanged.
     */
    private var meetingType: MeetingType? = null
    /**
     * True when the item's hostExtension equals viewModel.getTimeZone(); gates the host-only
     * buttons and the edit menu item.
     */
    private var isOrganizer: Boolean = false

    /**
     * Both lateinit fields are assigned in setupViewModel, which runs only when a meeting id is
     * present.
     */
    private lateinit var viewModel: MeetingViewModel
    private lateinit var meetingViewModelFactory: MeetingViewModelFactory

    /**
     * Entries loaded by refreshDidList and passed to buildInviteText; stays null until that
     * coroutine finishes.
     */
    private var didList: List<Did>? = null
    /**
     * Participants from the latest view-model state; submitMeeting returns without any effect
     * while this is null.
     */
    private var participantList: List<MeetingParticipantItem>? = null

    /**
     * Display modes chosen by updateMeetingType from the item's status code; each mode selects a
     * different set of buttons and menu items.
     */
    enum class MeetingType(value: Int) {
        HISTORY(1),
        JOIN(2),
        SCHEDULE(3)
    }

    companion object {
        private const val TAG = "MeetingInfoFragment"

        /**
         * Puts the id under the "meeting_id" key that readMeetingIdArgument reads back; the
         * framework keeps arguments when the fragment is recreated, so the id survives that.
         */
        fun newInstance(meetingId: String): MeetingInfoFragment {
            return MeetingInfoFragment().apply {
                arguments = Bundle().apply {
                    putString("meeting_id", meetingId)
                }
            }
        }
    }

    /**
     * The argument must be read first because every setup step depends on it, and setupViewModel
     * must run before observeViewModel and removeMeeting, since both use the lateinit viewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readMeetingIdArgument()
        if (meetingId != null) {
            setupBackPressHandler()
            setupViewModel()
            observeViewModel()
            setupToolbar()
        }
        // With a null id the safe call skips this, so the uninitialized viewModel is not touched
        // in that case.
        meetingId?.let { viewModel.removeMeeting(it) }
    }

    private fun readMeetingIdArgument() {
        // Missing arguments and a missing key both leave meetingId null.
        meetingId = arguments?.getString("meeting_id", null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the fragment manager adds the returned root
        // view itself.
        _binding = FragmentMeetingInfoBinding.inflate(inflater, container, false)
        return binding.getRoot()
    }

    private fun setupToolbar() {
        val toolbar = binding.toolbarBinding.toolbar
        val activity = requireActivity() as AppCompatActivity
        // Making the toolbar the support action bar is what lets the menu from onCreateOptionsMenu
        // appear in it.
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        // The custom layout replaces the title; backButton is looked up inside it below, and the
        // non-null assertion requires that layout to contain that id.
        activity.supportActionBar!!.setCustomView(R.layout.view_meeting_info_toolbar)
        // Only a DrawerActivity host receives the notification area; other hosts skip this step.
        if (requireActivity() is DrawerActivity) {
            val drawerActivity = requireActivity() as DrawerActivity
            drawerActivity.setNotificationArea(binding.toolbarBinding.notificationArea)
        }
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        this.setHasOptionsMenu(true)

        val backButton = toolbar.findViewById<ImageView>(R.id.backButton)!!
        // The toolbar back arrow leaves the screen the same way as the system back press, through
        // the host's onRetry.
        backButton.setOnClickListener({
            (requireActivity() as FragmentHost).onRetry()
        })
    }

    override fun onDestroy() {
        // Clears the shared meeting state when the fragment itself is destroyed, not when only its
        // view is, so the state survives view recreation.
        viewModel.clearMeetingWithParticipants()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops items added by the activity or by earlier inflations, so the
        // meeting items are not duplicated.
        menu.clear()
        inflater.inflate(R.menu.menu_meeting_info, menu)
        // Visibility depends on meetingType and isOrganizer, which is why the observer calls
        // invalidateOptionsMenu after updateMeetingType.
        updateMenuItems(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning from the edit screen shows the saved changes; the
        // result arrives through the meetingWithParticipants observer.
        meetingId?.let { viewModel.retrieveMeetingWithParticipants(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both branches fall through to the super call, so the method returns whatever the base
        // class returns.
        when (item.itemId) {
            R.id.item_meeting_edit -> {
                onEditMeetingClick()
            }

            R.id.item_meeting_copy_invitation -> {
                // Copies nothing until a meeting has loaded; didList is passed as it is and may
                // still be null if refreshDidList has not finished.
                currentMeetingItem?.let {
                    AppUtils.copyResourceToClipboard(
                        requireContext(),
                        R.string.copied,
                        it.buildInviteText(requireContext(), didList)
                    )
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onJoinButtonClicked(view: View, meetingItem: MeetingItem) {
        // Returns after the toast, so no request is made while meetings are disabled.
        if (!viewModel.isMeetingsEnabled()) {
            Toast.makeText(
                view.context,
                R.string.check_network_connection,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // A meeting without a number is not joined; joinMeeting relies on this check for its
        // number!! assertion.
        meetingItem.number ?: return
        lifecycleScope.launch(Dispatchers.Main) {
            Logger.log(TAG, "Analytics: joinMeetingEvent")
            // Analytics event recorded before the join starts, with false as its argument.
            viewModel.getMeetingDefaults().meetingJoined(false)
            joinMeeting(meetingItem)
        }
    }

    /**
     * Gets a join link, adds the user's details as query parameters and opens it in whatever app
     * handles ACTION_VIEW for that URI; both the join and the start paths end here.
     */
    private suspend fun joinMeeting(item: MeetingItem) {
        // Request a join link from the server when the meeting has none yet
        val link = item.joinLink.takeIf { !it.isNullOrEmpty() } ?: run {
            // The overlay is shown only when a server request is needed; a stored link opens at
            // once.
            showLoading(true)
            val jst = withContext(Dispatchers.IO) {
                // The request runs on the IO dispatcher; a null reply makes the link null.
                viewModel.requestJoinMeeting(item.number!!, viewModel.getDisplayName())
            }
            Logger.log(TAG, "onJoinButtonClicked: joinMeeting: $jst")
            showLoading(false)
            jst?.url
        }

        // A null link becomes an empty URI that still gets both parameters. For example, a link
        // with no query gains "?name=<default title>&email=<display name>", with the values
        // encoded by appendQueryParameter.
        val uri =
            Uri.parse((link ?: "")).buildUpon()
                .appendQueryParameter("name", viewModel.getDefaultTitle())
                .appendQueryParameter("email", viewModel.getDisplayName())
                .build()
        Logger.log(TAG, "onJoinButtonClicked: uri: $uri")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // The viewer is started in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // When no installed app can handle the URI, the exception is caught and only its stack
            // trace is printed; the user sees no message.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun onStartButtonClicked(view: View, meetingItem: MeetingItem) {
        if (!viewModel.isMeetingsEnabled()) {
            Toast.makeText(
                view.context,
                R.string.check_network_connection,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Uses the fragment's meetingId, which updateMeetingType keeps equal to the loaded item's
        // id.
        val id = meetingId ?: return
        lifecycleScope.launch(Dispatchers.Main) {
            showLoading(true)
            val startMeetingResult = withContext(Dispatchers.IO) {
                Logger.log(TAG, "Analytics startMeeting")
                // The analytics call and the start request both run on the IO dispatcher.
                viewModel.getMeetingDefaults().meetingStarted(false)
                viewModel.requestStartMeeting(id)
            }
            Logger.log(TAG, "startMeeting: $startMeetingResult")
            // Hidden before the result is checked, so it is gone on both success and failure;
            // joinMeeting may show it again while fetching a link.
            showLoading(false)
            // The meeting is joined only when a result came back without this field set
            if (startMeetingResult != null && startMeetingResult.error.isNullOrEmpty() && meetingItem.number != null) {
                joinMeeting(meetingItem)
            } else {
                // Any other outcome, including a null result, shows this toast and does not join.
                Toast.makeText(
                    requireContext(),
                    R.string.failed_to_start_meeting,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Wired to deleteButton. A meeting with no recurrence gets the single delete dialog; a
     * recurring one gets the dialog that can delete one occurrence or the whole series.
     */
    private fun onEditClick(view: View) {
        val meetingItem = currentMeetingItem
        // A null item also counts as non-recurring, and the dialog then passes a null id, which
        // deleteMeeting ignores.
        if (meetingItem?.recurrence.isNullOrEmpty()) {
            showDeleteMeetingDialog(meetingItem?.meetingId)
        } else {
            showDeleteRecurringDialog(meetingItem?.meetingId, meetingItem?.recurringMeetingId)
        }
    }

    private fun onEditMeetingClick() {
        val meetingItem = currentMeetingItem
        // Non-recurring meetings go straight to the edit screen for this meeting id; recurring
        // ones first ask whether to edit one occurrence or all of them.
        if (meetingItem?.recurrence.isNullOrEmpty()) {
            submitMeeting(currentMeetingItem, participantList, currentMeetingItem?.meetingId, true, true)
        } else {
            showEditDialog()
        }
    }

    private fun showDeleteMeetingDialog(meetingId: String?) {
        Logger.log(TAG, "currentMeetingItem: $currentMeetingItem")
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(R.string.confirmation_message)
            .setMessage(R.string.are_you_sure_delete_meeting)
            .setPositiveButton(R.string.yes) { _, _ ->
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        // getButton returns the button only after show() has created the dialog's views, so the
        // listener can be replaced only after this call.
        dialog.show()
        // Replace the default listener so the dialog stays open when offline
        val positive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            deleteMeeting(dialog, meetingId)
        }
    }

    private fun showDeleteRecurringDialog(meetingId: String?, recurringMeetingId: String?) {
        Logger.log(TAG, "currentMeetingItem: $currentMeetingItem")
        // "Yes" deletes only this occurrence by meetingId, while "yes to all" deletes by
        // recurringMeetingId.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(R.string.confirmation_message)
            .setMessage(R.string.delete_recurring_meeting)
            .setPositiveButton(R.string.yes) { _, _ ->
            }
            .setNeutralButton(R.string.yes_to_all) { _, _ ->
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
        // Both buttons get their listeners after show(); replacing the defaults keeps the dialog
        // open when deleteMeeting returns early.
        val positive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            deleteMeeting(dialog, meetingId)
        }
        val neutral: Button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        neutral.setOnClickListener {
            deleteMeeting(dialog, recurringMeetingId)
        }
    }

    /**
     * Uses the same after-show listener pattern; confirmEndMeeting dismisses the dialog itself
     * only once it goes ahead.
     */
    private fun showEndMeetingDialog(view: View) {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(R.string.confirmation_message)
            .setMessage(R.string.are_you_sure_end_meeting)
            .setPositiveButton(R.string.yes) { _, _ ->
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
        val positive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            confirmEndMeeting(view, dialog)
        }
    }

    /**
     * Dismisses the dialog only after the network check passes and an id exists; otherwise the
     * dialog stays open so the user can try again.
     */
    private fun confirmEndMeeting(view: View, dialog: AlertDialog) {
        if (!viewModel.isMeetingsEnabled()) {
            Toast.makeText(
                view.context,
                R.string.check_network_connection,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val id = meetingId ?: return
        dialog.dismiss()
        lifecycleScope.launch(Dispatchers.Main) {
            showLoading(true)
            val endMeetingResult = withContext(Dispatchers.IO) {
                // Reads the meeting's details on IO; the outcome counts as a success only when the
                // returned item's meetingId equals id.
                viewModel.getMeetingDetails(id)
            }
            Logger.log(TAG, "endMeeting: $endMeetingResult")
            showLoading(false)
            if (endMeetingResult?.meetingId == id) {
                // On success the screen reloads, which refreshes the displayed status and
                // therefore the buttons.
                viewModel.retrieveMeetingWithParticipants(id)
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.failed_to_end_meeting,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Same checks as confirmEndMeeting; with a null id it returns and the dialog stays open.
     */
    private fun deleteMeeting(dialog: AlertDialog, id: String?) {
        if (!viewModel.isMeetingsEnabled()) {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val meetingId = id ?: return
        dialog.dismiss()

        lifecycleScope.launch(Dispatchers.Main) {
            showLoading(true)
            val ok = withContext(Dispatchers.IO) {
                viewModel.checkMeetingExists(meetingId)
            }
            // Only a literal true counts as success, so false and null both take the failure
            // branch. On success the overlay is left showing, because onRetry leaves this screen.
            if (ok == true) {
                Toast.makeText(context, R.string.meeting_deleted, Toast.LENGTH_SHORT)
                    .show()
                (requireActivity() as FragmentHost).onRetry()
            } else {
                showLoading(false)
                Toast.makeText(
                    context,
                    R.string.failed_to_delete_meeting,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * JOIN shows join and, for the host, end. SCHEDULE shows start and delete for the host only.
     * HISTORY shows clone and delete for the host only. A null type changes nothing.
     */
    private fun updateButtonVisibility() {
        when (meetingType) {
            MeetingType.JOIN -> {
                binding.joinButton.visibility = View.VISIBLE
                binding.startButton.visibility = View.GONE
                binding.cloneButton.visibility = View.GONE
                binding.deleteButton.visibility = View.GONE
                binding.endButton.visibility = if (isOrganizer) View.VISIBLE else View.GONE
            }

            MeetingType.SCHEDULE -> {
                binding.joinButton.visibility = View.GONE
                binding.startButton.visibility = if (isOrganizer) View.VISIBLE else View.GONE
                binding.cloneButton.visibility = View.GONE
                binding.deleteButton.visibility = if (isOrganizer) View.VISIBLE else View.GONE
                binding.endButton.visibility = View.GONE
            }

            MeetingType.HISTORY -> {
                binding.joinButton.visibility = View.GONE
                binding.startButton.visibility = View.GONE
                binding.cloneButton.visibility = if (isOrganizer) View.VISIBLE else View.GONE
                binding.deleteButton.visibility = if (isOrganizer) View.VISIBLE else View.GONE
                binding.endButton.visibility = View.GONE
            }

            else -> {}
        }
    }

    /**
     * findItem results are used without null checks, so both ids must exist in menu_meeting_info.
     * Edit appears only for a scheduled meeting the user hosts; copy invitation appears for
     * joinable and scheduled meetings but not for history.
     */
    private fun updateMenuItems(menu: Menu) {
        val editItem = menu.findItem(R.id.item_meeting_edit)
        val copyInvitationItem = menu.findItem(R.id.item_meeting_copy_invitation)
        when (meetingType) {
            MeetingType.JOIN -> {
                editItem.isVisible = false
                copyInvitationItem.isVisible = true
            }

            MeetingType.SCHEDULE -> {
                editItem.isVisible = isOrganizer
                copyInvitationItem.isVisible = true
            }

            MeetingType.HISTORY -> {
                editItem.isVisible = false
                copyInvitationItem.isVisible = false
            }

            else -> {}
        }
    }

    /**
     * Fills the text rows from the item and attaches a long-press copy to each row; the observer
     * calls this after updateMeetingType.
     */
    private fun populateMeetingInfo(meetingItem: MeetingItem?) {
        // Runs before the null check, so the labels are bold even when there is no item.
        applyBoldTypeface()
        if (meetingItem == null) return

        val ext = viewModel.getExtension(meetingItem.hostExtension)
        // When the host extension is not found, the organizer text keeps its previous value.
        if (ext != null) binding.organizerText.text =
            meetingItem.getOrganizerName(viewModel.getTimeZone(), ext, requireContext())
        binding.subjectText.text = meetingItem.name
        if (meetingItem.description != null) {
            binding.descriptionLayout.visibility = View.VISIBLE
            binding.descriptionText.text = meetingItem.description
        } else {
            binding.descriptionLayout.visibility = View.GONE
        }
        binding.isPublicLayout.visibility = if (meetingItem.isPublic) View.VISIBLE else View.GONE
        binding.numberText.text = meetingItem.number
        binding.startText.text = meetingItem.formatDate(requireContext(), viewModel.getTimeUtils())
        binding.durationText.text = meetingItem.formatDuration()
        binding.statusText.text = meetingItem.getStatusLabel(requireContext())
        // showParticipantCount replaces this label whenever the participant text turns out
        // non-empty.
        binding.participantLabel.text = getString(R.string.participants_, meetingItem.participantCount)

        setCopyOnLongClick(binding.organizerLayout, binding.organizerText)
        setCopyOnLongClick(binding.subjectLayout, binding.subjectText)
        setCopyOnLongClick(binding.descriptionLayout, binding.descriptionText)
        setCopyOnLongClick(binding.numberLayout, binding.numberText)
        setCopyOnLongClick(binding.startLayout, binding.startText)
        setCopyOnLongClick(binding.durationLayout, binding.durationText)
        setCopyOnLongClick(binding.statusLayout, binding.statusText)
        setCopyOnLongClick(binding.participantLayout, binding.participantText)
    }

    /**
     * Joins the names into one comma-separated string. An extension participant shows the name
     * found for that extension, marked with the "you" string when the extension equals
     * viewModel.getTimeZone(). An email-only participant shows the email. For example, an
     * extension entry named A followed by an email entry b gives "A, b". Entries with neither
     * field add nothing.
     */
    private fun showParticipants(participantList: List<MeetingParticipantItem>?) {
        var displayParticipants: String? = ""
        var suffix: String
        participantList?.let {
            for (i in it.indices) {
                // Only the last entry gets no separator.
                suffix = if (i < it.size - 1) ", " else ""
                val you = getString(R.string.you)
                val participantItem = it[i]
                if (participantItem.extension != null) {
                    val dialInfo = viewModel.getExtension(participantItem.extension)
                    if (dialInfo?.extension == viewModel.getTimeZone()) {
                        displayParticipants += "${dialInfo?.name} ($you) $suffix"
                    } else {
                        displayParticipants += "${dialInfo?.name}$suffix"
                    }
                } else if (participantItem.email != null) {
                    displayParticipants += "${participantItem.email}$suffix"
                }
            }
        }
        // A null or empty result hides the whole participants row; in the other branch the list is
        // non-null, which the !! below relies on.
        if (displayParticipants.isNullOrEmpty()) {
            binding.participantLayout.visibility = View.GONE
        } else {
            binding.participantLayout.visibility = View.VISIBLE
            binding.participantText.visibility = View.VISIBLE
            binding.participantText.text = displayParticipants
            showParticipantCount(participantList!!)
        }
    }

    /**
     * The text is read at long-click time, so the copy matches what is shown then; returning true
     * consumes the event.
     */
    private fun setCopyOnLongClick(view: View, textView: TextView) {
        view.setOnLongClickListener {
            val text = textView.text.toString()
            AppUtils.copyToClipboard(requireContext(), getString(R.string.copied), text)
            AppUtils.vibrate2(requireContext())
            true
        }
    }

    /**
     * Passing a null typeface with BOLD keeps the default family and changes only the style. An
     * exception is printed, and the labels after the failing one keep their old style.
     */
    private fun applyBoldTypeface() {
        try {
            binding.organizerLabel.setTypeface(null, Typeface.BOLD)
            binding.subjectLabel.setTypeface(null, Typeface.BOLD)
            binding.descriptionLabel.setTypeface(null, Typeface.BOLD)
            binding.numberLabel.setTypeface(null, Typeface.BOLD)
            binding.startLabel.setTypeface(null, Typeface.BOLD)
            binding.durationLabel.setTypeface(null, Typeface.BOLD)
            binding.statusLabel.setTypeface(null, Typeface.BOLD)
            binding.participantLabel.setTypeface(null, Typeface.BOLD)
            binding.isPublicLabel.setTypeface(null, Typeface.BOLD)
            binding.joinButton.setTypeface(null, Typeface.BOLD)
            binding.startButton.setTypeface(null, Typeface.BOLD)
            binding.cloneButton.setTypeface(null, Typeface.BOLD)
            binding.deleteButton.setTypeface(null, Typeface.BOLD)
            binding.endButton.setTypeface(null, Typeface.BOLD)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            binding.progressFrame.visibility = View.VISIBLE
            // Black at alpha 26 dims the content behind the progress indicator
            val drawable = ColorDrawable(Color.argb(26, 0, 0, 0))
            binding.progressFrame.background = drawable
        } else {
            // Hiding also resets the background to fully transparent.
            binding.progressFrame.visibility = View.GONE
            val drawable = ColorDrawable(Color.argb(0, 0, 0, 0))
            binding.progressFrame.background = drawable
        }
    }

    /**
     * The meeting container is ensured before it is fetched. The view model is then built through
     * the factory in the host activity's ViewModelStore, so it is shared with other users of that
     * store and outlives this fragment's view. The cast requires the host to be a HostActivity.
     */
    private fun setupViewModel() {
        App.getInstance().pjsipManager.ensureMeetingContainer(
            requireActivity()
        )
        val container =
            App.getInstance().pjsipManager.getMeetingContainer(requireActivity())
        meetingViewModelFactory = MeetingViewModelFactory(container)
        viewModel =
            (requireActivity() as HostActivity).getViewModelStore().let { viewModelStore ->
                ViewModelProvider(
                    viewModelStore,
                    meetingViewModelFactory
                )
            }.get(MeetingViewModel::class.java)
    }

    /**
     * Runs on the lifecycle scope's main dispatcher and stores the entries for the copy-invitation
     * action; the log shows the value from before this load.
     */
    private fun refreshDidList(id: String) {
        lifecycleScope.launch {
            Logger.log(TAG, "List<Did>: $didList")
            didList = viewModel.getMeetingEntries(id)
        }
    }

    /**
     * Derives the mode from the item's status: 1 is JOIN, 0 is SCHEDULE, 2 is HISTORY, and any
     * other value gives null. It also replaces meetingId with the item's id, which the start, end
     * and event observers compare against.
     */
    private fun updateMeetingType(meetingItem: MeetingItem?) {
        if (meetingItem == null) {
            return
        }
        meetingId =  meetingItem.meetingId
        isOrganizer = meetingItem.hostExtension == viewModel.getTimeZone()
        meetingType = when (meetingItem.status) {
            1 -> MeetingType.JOIN
            0 -> MeetingType.SCHEDULE
            2 -> MeetingType.HISTORY
            else -> {
                null
            }
        }
    }

    /**
     * Re-attached for every loaded state, replacing the previous listeners, so each handler uses
     * the newest item.
     */
    private fun setClickListeners(meetingItem: MeetingItem) {
        binding.joinButton.setOnClickListener { it: View ->
            onJoinButtonClicked(it, meetingItem)
        }
        binding.startButton.setOnClickListener { it: View ->
            onStartButtonClicked(it, meetingItem)
        }
        binding.deleteButton.setOnClickListener { it: View ->
            onEditClick(it)
        }
        binding.endButton.setOnClickListener {
            showEndMeetingDialog(it)
        }
        binding.cloneButton.setOnClickListener {
            refreshMeetingTime()
        }
    }

    /**
     * Clones the meeting: copies the current item with its start set to the current time formatted
     * as UTC, then opens the create flow with no meeting id, isEdit false and createEvent false.
     */
    private fun refreshMeetingTime() {
        val temp =
            currentMeetingItem?.copy(utcDateTime = viewModel.getTimeUtils().formatCalendarUtc(Calendar.getInstance()))
        submitMeeting(temp, participantList, null, false, false)
    }

    /**
     * Hands a meeting and its participants to the view model as two ScheduleMeetingViewModel
     * objects, then tells the host to show its controls with createEvent and isEdit. A null item
     * or list returns without any effect.
     */
    private fun submitMeeting(
        meetingItem: MeetingItem?,
        participantList: List<MeetingParticipantItem>?,
        meetingId: String?,
        isEdit: Boolean,
        createEvent: Boolean,
    ) {
        meetingItem ?: return
        participantList ?: return
        Logger.log(TAG, "meetingItem: $meetingItem")
        Logger.log(TAG, "participantList: $participantList")
        // The current user is left out of the participant lists
        val requestParticipants = participantList.mapNotNull { participantItem ->
            if (participantItem.extension != null) {
                if (participantItem.extension != viewModel.getTimeZone()) {
                    val dialInfo = viewModel.getExtension(participantItem.extension)
                    RequestParticipant(
                        participantItem.email,
                        participantItem.extension,
                        participantItem.role,
                        dialInfo?.avatar,
                        dialInfo?.name ?: ""
                    )
                } else {
                    null
                }
            } else {
                RequestParticipant(
                    participantItem.email,
                    participantItem.extension,
                    participantItem.role,
                    null,
                    participantItem.email ?: ""
                )
            }
        }

        // Built by the same rules as requestParticipants, so the past and upcoming selections each
        // get their own list.
        val requestParticipants1 = participantList.mapNotNull { participantItem ->
            if (participantItem.extension != null) {
                if (participantItem.extension != viewModel.getTimeZone()) {
                    val dialInfo = viewModel.getExtension(participantItem.extension)
                    RequestParticipant(
                        participantItem.email,
                        participantItem.extension,
                        participantItem.role,
                        dialInfo?.avatar,
                        dialInfo?.name ?: ""
                    )
                } else {
                    null
                }
            } else {
                RequestParticipant(
                    participantItem.email,
                    participantItem.extension,
                    participantItem.role,
                    null,
                    participantItem.email ?: ""
                )
            }
        }

        // Both objects receive the same meeting and id; the id is null for a clone.
        viewModel.pastSelectedParticipants =
            ParticipantsManager(
                meetingItem,
                requestParticipants,
                meetingId,
                viewModel.getTimeUtils()
            )
        viewModel.upcomingSelectedParticipants =
            ParticipantsManager(
                meetingItem,
                requestParticipants1,
                meetingId,
                viewModel.getTimeUtils()
            )

        // The keyboard is hidden before the host switches its controls.
        AppUtils.hideKeyboard(requireActivity())
        (requireActivity() as FragmentHost).setControls(true, createEvent, isEdit)
    }

    /**
     * "Yes" edits this occurrence by meetingId with isEdit true; "yes to all" passes
     * recurringMeetingId with isEdit false; both set createEvent. The default button handling is
     * kept here, so the dialog closes on any choice.
     */
    private fun showEditDialog() {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(R.string.confirmation_message)
            .setMessage(R.string.edit_all_occurrences)
            .setPositiveButton(R.string.yes) { _, _ ->
                submitMeeting(currentMeetingItem, participantList, currentMeetingItem?.meetingId, true, true)
            }
            .setNeutralButton(R.string.yes_to_all) { _, _ ->
                submitMeeting(currentMeetingItem, participantList, currentMeetingItem?.recurringMeetingId, false, true)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
    }

    /**
     * Builds the participants label followed by " (n)" at 80% size. For example, three
     * participants give the label plus a smaller " (3)". An empty list leaves only the label.
     */
    private fun showParticipantCount(participants: List<MeetingParticipantItem>) {
        val builder = SpannableStringBuilder().append(SpannableString(getString(R.string.participants)))
        if (participants.isNotEmpty()) {
            val count = SpannableString(" (${participants.size})")
            count.setSpan(RelativeSizeSpan(0.8f), 0, count.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(count)
        }
        binding.participantLabel.text = builder
    }

    private fun setupBackPressHandler() {
        // Bound to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // is not registered twice across view recreation.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) {
            (requireActivity() as FragmentHost).onRetry()
        }
    }

    private fun observeViewModel() {
        // Null states are ignored. The item and participant fields are updated on every state,
        // even while loading, before the views change.
        viewModel.meetingWithParticipants.observe(viewLifecycleOwner) { state ->
            state ?: return@observe
            currentMeetingItem = state.meetingItem
            participantList = state.participantList
            Logger.log(TAG, "currentMeetingItem: $currentMeetingItem")

            val meetingItem = state.meetingItem

            // Loading shows only the overlay; a finished state with no item shows the error text;
            // any other state fills the screen.
            if (state.isLoading) {
                binding.progressFrame.visibility = View.VISIBLE
            } else if (meetingItem != null) {
                binding.progressFrame.visibility = View.GONE
                binding.contentScrollView.visibility = View.VISIBLE
                binding.buttonsLayout.visibility = View.VISIBLE
                binding.meetingInfoContent.visibility = View.VISIBLE
                binding.meetingFetchErrorText.visibility = View.GONE
                currentMeetingItem?.meetingId?.let { refreshDidList(it) }
                // Runs before the menu is invalidated and the buttons are updated, because both
                // read meetingType and isOrganizer.
                updateMeetingType(meetingItem)
                requireActivity().invalidateOptionsMenu()
                populateMeetingInfo(meetingItem)
                showParticipants(state.participantList)
                updateButtonVisibility()
                setClickListeners(meetingItem)

            } else {
                binding.progressFrame.visibility = View.GONE
                binding.contentScrollView.visibility = View.GONE
                binding.buttonsLayout.visibility = View.GONE
                binding.meetingFetchErrorText.visibility = View.VISIBLE
            }
        }

        // A start event for this meeting reloads it; events for other meetings are ignored.
        viewModel.meetingStarted.observe(viewLifecycleOwner) { participants ->
            if (meetingId != null && meetingId == participants.id) {
                viewModel.retrieveMeetingWithParticipants(meetingId!!)
            }
        }

        // An end event for this meeting reloads it the same way, so the status and buttons change
        // to match.
        viewModel.meetingEnded.observe(viewLifecycleOwner) { recording ->
            if (meetingId != null && meetingId == recording.id) {
                viewModel.retrieveMeetingWithParticipants(meetingId!!)
            }
        }
        // A delete event for this meeting shows the deleted toast and leaves the screen through
        // onRetry.
        viewModel.meetingDeleted.observe(viewLifecycleOwner) { ongoing ->
            if (meetingId != null && meetingId == ongoing.id) {
                Toast.makeText(
                    requireContext(),
                    R.string.meeting_deleted,
                    Toast.LENGTH_SHORT
                ).show()
                (requireActivity() as FragmentHost).onRetry()
            }
        }
    }
}
