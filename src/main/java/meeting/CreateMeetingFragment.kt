/*
 * Shows one screen for three meeting flows chosen by fragment arguments: starting an instant
 * meeting, scheduling a new one, or editing a scheduled one. onViewCreated reads the flags, wires
 * the toolbar and back handling, gets a MeetingViewModel scoped to the host activity, and places
 * child fragments for schedule fields and participants in two containers. The start button
 * triggers the instant flow and the done menu item triggers the other two. Each flow builds its
 * request mainly from the view model's pastSelectedParticipants state, runs the network call on
 * the IO dispatcher, and reports the outcome with toasts.
 */
package meeting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import app.binding.CreateMeetingFragmentBinding
import app.drawer.DrawerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.meeting.model.CommandResponse
import api.MeetingLaunch
import app.meeting.RequestParticipant
import app.util.Logger
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.TimeZone

class CreateMeetingFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; onDestroyView clears it
     * so the fragment keeps no view references after its view is gone.
     */
    private var binding: CreateMeetingFragmentBinding? = null
    /**
     * Despite the name, this getter never returns null: it applies !! and throws
     * NullPointerException outside that window, so the toolbar, start-button and loading helpers
     * must run while the view exists.
     */
    private val bindingOrNull: CreateMeetingFragmentBinding get() {
        return this.binding!!
    }

    /**
     * These three flags start false and are filled from the arguments in onViewCreated; the setup
     * methods branch on them, so they must be set before the setup calls run.
     */
    private var isScheduled = false
    private var isEdit = false
    private var disableRecurring = false

    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private lateinit var viewModel: MeetingViewModel

    /**
     * Titles the toolbar for the scheduled or instant flow, installs it as the activity's support
     * action bar, and sends the navigation icon to the host's onRetry, the same action as a back
     * press. The host must be an AppCompatActivity and a FragmentHost or the casts throw;
     * setHasOptionsMenu is what makes onCreateOptionsMenu run.
     */
    fun setupToolbar() {
        val toolbar = bindingOrNull.toolbarLayout.activityModuleToolbar
        if (isScheduled) {
            toolbar.setTitle(R.string.schedule_meeting)
        } else {
            toolbar.setTitle(R.string.instant_meeting)
        }
        toolbar.subtitle = null
        (requireActivity() as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (requireActivity() as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        // Only a DrawerActivity host receives the notification area; other hosts skip this step.
        if (requireActivity() is DrawerActivity) {
            val activity = requireActivity() as DrawerActivity?
            activity!!.setNotificationArea(bindingOrNull.toolbarLayout.notificationArea)
        }
        toolbar.setNavigationOnClickListener { v ->
            (requireActivity() as FragmentHost).onRetry()
        }
        setHasOptionsMenu(true)
    }

    /**
     * Scheduled flows, new or edit, get MeetingEditFragment with the edit flag; the instant flow
     * gets CreateMeetingParticipantsFragment. replace swaps out any fragment already in the
     * container, so running this again on a recreated view does not stack children.
     */
    private fun setupParticipantsFragment() {
        val fragment: Fragment =
            if (isScheduled) {
                MeetingEditFragment.newInstance(isEdit)
            } else {
                CreateMeetingParticipantsFragment.newInstance(true)
            }
        childFragmentManager.beginTransaction()
            .replace(R.id.participantsCreateMeetingInclude, fragment).commit()
    }

    /**
     * Only scheduled flows have a schedule child. onScheduleMeetingClick and onUpdateMeetingClick
     * cast the fragment in this container to CreateMeetingScheduleFragment, and they can only be
     * reached when isScheduled is true, since the done item is inflated only then.
     */
    private fun setupScheduleFragment() {
        if (isScheduled) {
            val fragment2 = CreateMeetingScheduleFragment.newInstance(
                isEdit = isEdit,
                disableRecurring = disableRecurring
            )
            childFragmentManager.beginTransaction()
                .replace(R.id.scheduleCreateMeetingInclude, fragment2).commit()
        }
    }

    /**
     * The start button is the only trigger for the instant flow; scheduled flows hide it and use
     * the done menu item instead.
     */
    private fun setupStartButton() {
        if (isScheduled) {
            bindingOrNull.startMeetingButton.visibility = View.GONE
        } else {
            bindingOrNull.startMeetingButton.visibility = View.VISIBLE
            bindingOrNull.startMeetingButton.setOnClickListener { onStartMeetingClick() }
        }
    }

    /**
     * ensureMeetingContainer is called on the activity before getMeetingContainer reads it for the
     * factory. The view model comes from the HostActivity's store rather than the fragment's, so
     * it outlives this fragment and shares its pastSelectedParticipants state with other users of
     * that store; the host must be a HostActivity or the cast throws.
     */
    private fun initViewModel() {
        val meetingContainer = App.getInstance().pjsipManager
        meetingContainer.ensureMeetingContainer(requireActivity())
        meetingViewModelFactory =
            MeetingViewModelFactory(meetingContainer.getMeetingContainer(requireActivity()))
        val model =
            ViewModelProvider((requireActivity() as HostActivity).viewModelStore, meetingViewModelFactory).get(MeetingViewModel::class.java)
        viewModel = model
    }

    /**
     * Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed and a new
     * one is added with each new view.
     */
    private fun setupBackPressHandler() {
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) {
            (requireActivity() as FragmentHost).onRetry()
        }
    }

    /**
     * Returns the entries of participants that subtractFrom does not contain, compared by equals,
     * keeping order and duplicates. Example: participants [A, B, C] and subtractFrom [B] give [A,
     * C]; an empty participants list gives an empty result.
     */
    private fun subtractParticipants(
        participants: List<RequestParticipant>,
        subtractFrom: List<RequestParticipant>
    ): List<RequestParticipant> {
        val toRemove = mutableListOf<RequestParticipant>()
        participants.forEach { p ->
            if (!subtractFrom.contains(p)) {
                toRemove.add(p)
            }
        }
        return toRemove
    }

    /**
     * Starts an instant meeting (type 2) with the current time formatted in UTC as its start and
     * the view model's default title. The overlay is shown before the IO call and hidden after the
     * response has been handled on the main thread.
     */
    private fun onStartMeetingClick() {
        lifecycleScope.launch(Dispatchers.Main) {
            setLoading(true)
            val result = withContext(Dispatchers.IO) {
                viewModel.createMeeting(
                    type = 2, // instant meeting
                    autoRecord = viewModel.pastSelectedParticipants.allDay,
                    participants = viewModel.pastSelectedParticipants.participants.value.orEmpty(),
                    title = viewModel.getDefaultTitle(),
                    startTime = viewModel.getTimeUtils().formatCalendarUtc(Calendar.getInstance())
                )
            }

            showResponse(result, R.string.success)
            setLoading(false)
        }
    }

    /**
     * Validates in order. An empty title returns with no message, a start not in the future shows
     * a toast, and an end date that fails isEndDateValid shows a toast. Only then is the overlay
     * shown and the scheduled meeting (type 1) sent.
     */
    private fun onScheduleMeetingClick() {
        Logger.log("CreateMeetingFragment", "scheduleMeeting")

        lifecycleScope.launch(Dispatchers.Main) {
            val fragment2 =
                childFragmentManager.findFragmentById(R.id.scheduleCreateMeetingInclude) as CreateMeetingScheduleFragment

            val title = fragment2.getTitle()
            if (title.isEmpty()) {
                return@launch
            }
            val description = fragment2.getLocation()

            if (!viewModel.pastSelectedParticipants.isStartInFuture()) {
                Toast.makeText(requireContext(), R.string.date_and_time_future, Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Both formatted values are read before the end-date check but are used only after it
            // passes.
            val time = viewModel.pastSelectedParticipants.formattedDateTime
            val time_utc = viewModel.pastSelectedParticipants.formattedEndDate

            if (!viewModel.pastSelectedParticipants.isEndDateValid()) {
               Toast.makeText(requireContext(), getString(R.string.end_time_before_start_time), Toast.LENGTH_SHORT).show()
               return@launch
            }

            setLoading(true)
            val result = withContext(Dispatchers.IO) {
                viewModel.createMeeting(
                    type = 1, // scheduled meeting
                    autoRecord = viewModel.pastSelectedParticipants.allDay, // is_public
                    participants = viewModel.pastSelectedParticipants.participants.value.orEmpty(),
                    title = title, description = description,
                    recurrence = viewModel.pastSelectedParticipants.durationMinutes, // duration
                    startTime = time,
                    recurrenceEnd = viewModel.pastSelectedParticipants.repeatRule.toRRule(), // recurrence rule
                    password = time_utc, // utc_end_date_time
                )
            }

            showResponse(result,R.string.meeting_successfully_scheduled)
            setLoading(false)
        }
    }

    /**
     * Builds a JSON object holding only the fields that differ between
     * upcomingSelectedParticipants and pastSelectedParticipants. The new value is taken from
     * pastSelectedParticipants, or from the schedule child for title and location. Every check
     * that can abort runs here, before the coroutine, so a failed check sends nothing. Example: if
     * only the duration differs and pastSelectedParticipants holds 45, fields becomes
     * {"duration":45}.
     */
    private fun onUpdateMeetingClick() {
        Logger.log("CreateMeetingFragment", "onUpdateMeetingClick")

        val fields = JsonObject()
        val initialVals = viewModel.pastSelectedParticipants
        val values = viewModel.upcomingSelectedParticipants

        val fragment2 =
            childFragmentManager.findFragmentById(R.id.scheduleCreateMeetingInclude) as CreateMeetingScheduleFragment
        val title = fragment2.getTitle()
        val description = fragment2.getLocation()

        // Title and location are compared against the upcoming values, not the past ones.
        if (values.title != title) {
            fields.addProperty("name", title)
        }
        if (values.description != description) {
            fields.addProperty("description", description)
        }
        if (values.startTime != initialVals.startTime) {
            if (!initialVals.isStartInFuture()) {
                Toast.makeText(requireContext(), R.string.date_and_time_future, Toast.LENGTH_SHORT)
                    .show()
                return
            }
            fields.addProperty("date_time", initialVals.formattedDate)
            fields.addProperty(
                "date_time_location",
                TimeZone.getDefault().id
            )
            fields.addProperty("utc_date_time", initialVals.formattedDateTime)
        }
        if (values.durationMinutes != initialVals.durationMinutes) {
            fields.addProperty("duration", initialVals.durationMinutes)
        }

        val r1 = values.repeatRule.toRRule()
        val r2 = initialVals.repeatRule.toRRule()
        if (r1 != r2) {
            fields.addProperty("recurrence", r2)
        }

        val r3 = values.formattedEndDate
        val r4 = initialVals.formattedEndDate
        // A changed end date resends the start fields and the recurrence too. If the start time
        // also changed, addProperty replaces the existing keys with the same values.
        if (r4 != r3) {
            if (!viewModel.pastSelectedParticipants.isEndDateValid()) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.end_time_before_start_time),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            fields.addProperty("date_time", initialVals.formattedDate)
            fields.addProperty(
                "date_time_location",
                TimeZone.getDefault().id
            )
            fields.addProperty("utc_date_time", initialVals.formattedDateTime)
            fields.addProperty("utc_end_date_time", r4)
            fields.addProperty("recurrence", r2)
        }

        if (initialVals.allDay != values.allDay) {
            // The boolean is sent as 1 or 0 under is_public.
            fields.addProperty("is_public", if (initialVals.allDay) 1 else 0)
        }

        var toAdd = emptyList<RequestParticipant>()
        var toRemove = emptyList<RequestParticipant>()
        // Both participant values must be non-null here or the !! throws. toAdd holds past entries
        // missing from upcoming, and toRemove holds upcoming entries missing from past.
        if (values.participants != initialVals.participants) {
            toAdd = subtractParticipants(initialVals.participants.value!!, values.participants.value!!)
            toRemove = subtractParticipants(values.participants.value!!, initialVals.participants.value!!)
        }

        lifecycleScope.launch(Dispatchers.Main) {
            setLoading(true)
            val result = withContext(Dispatchers.IO) {
                // organizer must be set or this throws on the IO thread. Only the update response
                // is returned; the results of adding participants and sending invites are not
                // checked.
                val id = initialVals.organizer!!
                val response = viewModel.updateMeeting(id, fields)
                Logger.log("CreateMeetingFragment", "updateMeeting: $response")

                if (toAdd.isNotEmpty()) {
                    viewModel.addParticipantMulti(id, toAdd)
                }

                if (toRemove.isNotEmpty()) {
                    // Only entries with an extension or an email are passed to sendInvite.
                    for (info in toRemove) {
                        if (info.extension != null || info.email != null) {
                            viewModel.sendInvite(id, info.extension, info.email)
                        }
                    }
                }
                response
            }

            handleUpdateMeetingResponse(result)
            setLoading(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CreateMeetingFragmentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * The shared state lives in the activity-scoped view model, so it is reset when this fragment
     * is destroyed rather than when its view goes.
     */
    override fun onDestroy() {
        viewModel.pastSelectedParticipants.reset()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or keys default to false, which selects the instant flow.
        isScheduled = arguments?.getBoolean("BUNDLE_IS_SCHEDULED") ?: false
        isEdit = arguments?.getBoolean("BUNDLE_IS_EDIT") ?: false
        disableRecurring = arguments?.getBoolean("BUNDLE_DISABLE_RECURRING") ?: false

        // The flags are read first because the setup steps branch on them, and initViewModel runs
        // before any click handler can reach viewModel.
        setupToolbar()
        initViewModel()
        setupScheduleFragment()
        setupParticipantsFragment()
        setupStartButton()
        setupBackPressHandler()
    }

    /**
     * Only scheduled flows get the done item; for the instant flow the menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (isScheduled) {
            inflater.inflate(R.menu.menu_done, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * When editing, the done item goes to the update flow, otherwise to the schedule flow; the
     * result of super is returned either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_done) {
            if (!isEdit) {
                onScheduleMeetingClick()
            } else {
                onUpdateMeetingClick()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A response with a non-null meeting counts as success. It shows a toast and calls onRetry
     * once, then a second time when disableRecurring is false. A null response, or one without a
     * meeting, shows the failure toast.
     */
    private suspend fun handleUpdateMeetingResponse(response: CommandResponse?) = withContext(Dispatchers.Main) {
        if (response?.meeting != null) {
            Toast.makeText(requireContext(), R.string.meeting_successfully_updated, Toast.LENGTH_SHORT).show()
            (requireActivity() as FragmentHost).onRetry()

            if (!disableRecurring) {
                (requireActivity() as FragmentHost).onRetry()
            }
        } else {
            Toast.makeText(requireContext(), R.string.failed_to_updated_meeting, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps the launch status to feedback. On success with a URL, the meeting is opened before the
     * toast; without one, the host's onRetry runs first. An error with a null message returns
     * silently, and any code outside these four branches shows nothing.
     */
    private fun showResponse(response: MeetingLaunch.Result, messageRes: Int) {
        when (response.code) {
            MeetingLaunch.Status.RESPONSE_SUCCESS -> {
                if (response.url == null) {
                    (this.requireActivity() as FragmentHost).onRetry()
                    Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
                } else {
                    openMeetingUrl(response.url)
                    Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
                }
            }
            MeetingLaunch.Status.RESPONSE_NO_LICENSE -> {
                Toast.makeText(requireContext(), R.string.no_meeting_license, Toast.LENGTH_LONG).show()
            }
            MeetingLaunch.Status.RESPONSE_DEFAULT_ERROR -> {
                if (response.message == null) return
                Toast.makeText(requireContext(),  response.message, Toast.LENGTH_SHORT).show()
            }
            MeetingLaunch.Status.RESPONSE_MEETING_NOT_FOUND -> {
                Toast.makeText(requireContext(),  R.string.meeting_server_not_found, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Appends the default title as name and the display name as email to the meeting URL, then
     * opens it with ACTION_VIEW in a new task.
     */
    private fun openMeetingUrl(url: String) {
        val uri = Uri.parse(url)
            .buildUpon()
            .appendQueryParameter("name",viewModel.getDefaultTitle())
            .appendQueryParameter("email", viewModel.getDisplayName())
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // onRetry runs before startActivity inside the try, so it has already happened if no app
        // can handle the URL. In that case only the stack trace is printed, and the caller still
        // shows its success toast.
        try {
            (requireActivity() as FragmentHost).onRetry()
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows or hides the progress overlay, tinting it a faint translucent black while visible and
     * clearing the tint when hidden.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            bindingOrNull.progressFrameLayout.visibility = View.VISIBLE
            bindingOrNull.progressFrameLayout.background = ColorDrawable(Color.parseColor("#1A000000"))
        } else {
            bindingOrNull.progressFrameLayout.visibility = View.GONE
            bindingOrNull.progressFrameLayout.background = ColorDrawable(Color.parseColor("#00000000"))
        }
    }

    companion object {
        /**
         * The keys written here must match the ones onViewCreated reads. A fragment built without
         * this factory has no arguments and falls back to the instant flow.
         */
        fun newInstance(isScheduled: Boolean, isEdit: Boolean, isDisableRecurring: Boolean): CreateMeetingFragment {
            val fragment = CreateMeetingFragment()
            val arguments = Bundle()
            arguments.putBoolean("BUNDLE_IS_SCHEDULED", isScheduled)
            arguments.putBoolean("BUNDLE_IS_EDIT", isEdit)
            arguments.putBoolean("BUNDLE_DISABLE_RECURRING", isDisableRecurring)
            fragment.arguments = arguments
            return fragment
        }
    }
}
