/*
 * A fragment that edits a meeting's participant list, which is held in a MeetingViewModel shared
 * through HostActivity's ViewModelStore. A boolean from the arguments picks one of two lists in
 * pastSelectedParticipants: participants, or filteredParticipants. Observing, adding and removing
 * all branch on that choice. Participants come in from the contact picker result (request code 1)
 * or from the invite-by-email dialog. A LiveData observer then refreshes the adapter and the count
 * shown in the title. onViewCreated must set the flag and the view model before initViews, because
 * setupRecyclerView starts observing straight away.
 */
package meeting

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import app.binding.CreateMeetingParticipantFragmentBinding
import app.chat.Extension
import app.meeting.RequestParticipant
import app.meeting.toRequestParticipant
import app.util.AppUtils
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.snetconnect.mobile6.R

class CreateMeetingParticipantsFragment: Fragment(), ParticipantsAdapter.ParticipantClickListener {
    private var binding: CreateMeetingParticipantFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; at any other time the non-null assertion
     * throws.
     */
    private fun getBinding() = binding!!

    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private lateinit var viewModel: MeetingViewModel
    /**
     * Set in onViewCreated from the arguments. The default of false selects the filtered list.
     */
    private var usingParticipants = false

    /**
     * Created once per fragment instance, so it outlives view recreation. Passing this routes row
     * removals to onParticipantRemove.
     */
    private val adapter = ParticipantsAdapter(this)

    companion object {
        private const val BUNDLE_IS_USING_PARTICIPANTS = "BUNDLE_IS_USING_PARTICIPANTS"
        private const val TAG = "CreateMeetingParticipan"
        fun newInstance(usingParticipants: Boolean): CreateMeetingParticipantsFragment =
            CreateMeetingParticipantsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(BUNDLE_IS_USING_PARTICIPANTS, usingParticipants)
                }
            }
    }

    private fun initViews() {
        setupRecyclerView()
        getBinding().let { binding ->
            binding.addParticipantsTextView.setOnClickListener {
                openContactPicker()
            }
            binding.inviteByEmailTextView.setOnClickListener{
                showInviteByEmailDialog()
            }
            if (isUsingParticipants()) {
                binding.titleTextView.isVisible = true
                binding.titleTextView.text = getString(R.string.participants)
                binding.createMeetingSwitch.isVisible = true
                binding.createMeetingSwitch.setOnClickListener {
                    // Copies the switch's checked state into allDay on every click, reading it
                    // after the toggle has happened.
                    viewModel.pastSelectedParticipants.allDay = binding.createMeetingSwitch.isChecked
                }
            } else {
                binding.titleTextView.isGone = true
                binding.createMeetingSwitch.isGone = true
            }
        }
    }

    private fun initViewModel() {
        // Ensures the container exists before it is fetched, so getMeetingContainer has one to
        // return for this activity.
        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())
        val meetingsContainer = App.getInstance().pjsipManager.getMeetingContainer(requireActivity())
        meetingViewModelFactory = MeetingViewModelFactory(meetingsContainer)
        // Scoped to HostActivity's store, so every fragment in that activity gets the same
        // MeetingViewModel. The cast throws if the host is a different activity.
        viewModel = ViewModelProvider((requireActivity() as HostActivity).viewModelStore, meetingViewModelFactory).get(MeetingViewModel::class.java)
    }

    private fun setupRecyclerView() {
            val dividerItemDecoration = DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.line_divider
            )?.let { dividerItemDecoration.setDrawable(it) }
            getBinding().participantsRecyclerView.addItemDecoration(dividerItemDecoration)
            getBinding().participantsRecyclerView.adapter = adapter

            // Relies on viewModel and usingParticipants already being set, which the order of
            // calls in onViewCreated guarantees.
            observeParticipants()
    }

    private fun observeParticipants() {
        if (usingParticipants) {
            // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
            // a recreated view does not stack duplicate observers.
            viewModel.pastSelectedParticipants.participants.observe(viewLifecycleOwner) { participants ->
                adapter.setItems(participants)
                updateParticipantsTitle()
            }
        } else {
            viewModel.pastSelectedParticipants.filteredParticipants.observe(
                viewLifecycleOwner
            ) { participants ->
                adapter.setItems(participants)
                updateParticipantsTitle()
            }
        }
    }

    private fun openContactPicker() {
        // Sends the names from whichever list is active to the picker.
        val selectedParticipants = if(usingParticipants) {
            viewModel.pastSelectedParticipants.getParticipantNames()
        } else {
          viewModel.pastSelectedParticipants.getFilteredNames()
        }

        val intent = PickContactsActivity.newConferenceIntent(
            requireContext(),
            selectedParticipants,
            ArrayList(),
            "",
            -1,
            true
        )
        // Request code 1 is the value onActivityResult checks for before reading the picked
        // extensions.
        startActivityForResult(intent, 1)
    }

    private fun showInviteByEmailDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_with_edit_text, null)

        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(getString((R.string.invite_by_email)))
            .setView(dialogView)
            .setPositiveButton(R.string.invite) { _, _ -> }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()

        // Set after show() so that an invalid entry keeps the dialog open
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            val editText = dialogView?.findViewById<EditText>(R.id.alertDialogEditText)
            val email = editText?.text?.toString()
            if(email.isNullOrEmpty()) {
                editText?.error = getString(R.string.label_field_neccessary)
                return@setOnClickListener
            }
            if (!AppUtils.isValidEmail(email)) {
                editText?.error = getString(R.string.not_valid_email_address)
                return@setOnClickListener
            }
           // The email is used for both the first and the last constructor argument. The value 10
           // matches the one used when converting picked extensions.
           val newParticipant =  RequestParticipant(
                email,
                null,
                10,
                null,
                email
            )

            val currentParticipants = if (usingParticipants) {
                viewModel.pastSelectedParticipants.participants.value
            } else {
                viewModel.pastSelectedParticipants.filteredParticipants.value
            }

            // Duplicate detection relies on RequestParticipant equality. A match keeps the dialog
            // open and shows an error.
            if (currentParticipants?.contains(newParticipant) == true) {
                editText?.error = getString(R.string.email_address_added)
                return@setOnClickListener
            }

            addParticipants(listOf(newParticipant))

            // The dialog closes only after a non-empty, valid, not-yet-added email has been added.
            dialog.dismiss()
        }
    }

    private fun removeParticipant(participantIndex: Int) {
        if(usingParticipants) {
            viewModel.pastSelectedParticipants.removeParticipant(participantIndex)
        } else {
            // In filtered mode, an entry for which isSelectedParticipant returns true for the
            // current time zone is kept, and a toast is shown instead.
            if (viewModel.pastSelectedParticipants.isSelectedParticipant(
                    participantIndex,
                    viewModel.getTimeZone()
                )
            ) {
                Toast.makeText(
                    requireContext(),
                    R.string.can_not_remove_organizer,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                viewModel.pastSelectedParticipants.removeSelectedParticipant(participantIndex)
            }
        }
    }

    /**
     * Writes to the active list only. The observer in observeParticipants then pushes the new list
     * to the adapter and the title.
     */
    private fun addParticipants(participants: List<RequestParticipant>) {
        if(usingParticipants) {
            viewModel.pastSelectedParticipants.addParticipants(participants)
        } else {
            viewModel.pastSelectedParticipants.addSelectedParticipants(participants)
        }
    }

    /**
     * Builds the title from the participants string plus the adapter count. For example, three
     * items give " (3)" appended at 0.8 of the text size.
     */
    private fun updateParticipantsTitle() {
        val title = SpannableStringBuilder()
        title.append(SpannableString(getString(R.string.participants)))
        // With an empty list no count is appended, so the title is just the participants string.
        if(adapter.itemCount > 0) {
            val countText = SpannableString(" (${adapter.itemCount})")
            countText.setSpan(
                RelativeSizeSpan(0.8f),
                0,
                countText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            title.append(countText)
        }

        // Runs in both modes, even when titleTextView is hidden.
        getBinding().titleTextView.text = title
    }

    override fun onParticipantRemove(index: Int) {
        Logger.debug(TAG, "onRemoveItem index: $index")
        removeParticipant(index)
    }

    fun isUsingParticipants() = usingParticipants

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(TAG, "onActivityResult: ")
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            // Reads the result only for request code 1 with non-null data. A missing extension
            // list adds an empty list.
            if(requestCode == 1 && data != null) {
                val selectedExtensions = data.getParcelableArrayListExtra<Extension>("EXTRA_SELECTED_EXTENSIONS")
                // Each picked Extension is converted with the same value 10 that the email path
                // uses.
                val requestParticipants = selectedExtensions?.map { it.toRequestParticipant(10) }
                addParticipants(requestParticipants ?: emptyList())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CreateMeetingParticipantFragmentBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held while the fragment lives
        // on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initViewModel and initViews, because observation, the switch and every
        // add and remove branch on this flag.
        usingParticipants = arguments?.getBoolean(BUNDLE_IS_USING_PARTICIPANTS) ?: false
        initViewModel()
        initViews()
    }
}
