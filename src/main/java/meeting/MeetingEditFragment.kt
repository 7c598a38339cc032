/*
 * Shows part of a meeting form: an all-day switch and a button that opens
 * EditParticipantsDialogFragment. Both read and write pastSelectedParticipants on the
 * MeetingViewModel held in the host activity's ViewModelStore, which is the same instance the
 * dialog uses. Saving in the dialog therefore updates this button's label through the participants
 * observer. initViewModel has to run before setupViews, because setupViews reads the view model
 * right away.
 */
package meeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.App
import app.binding.MeetingEditBinding
import app.meeting.RequestParticipant
import com.snetconnect.mobile6.R

class MeetingEditFragment : Fragment() {

    /**
     * Valid only from onCreateView until onDestroyView.
     */
    private var binding: MeetingEditBinding? = null
    private val getBinding: MeetingEditBinding
        get() = binding!!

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
        // Shared activity-scoped instance; the cast throws if the host activity is not a
        // HostActivity.
        viewModel = ViewModelProvider(
            (requireActivity() as HostActivity).viewModelStore,
            meetingViewModelFactory
        )[MeetingViewModel::class.java]
    }

    /* Get fragment instance */

    companion object {

        fun newInstance(isEdit: Boolean): MeetingEditFragment {
            val fragment = MeetingEditFragment()
            val args = Bundle()
            // Keeping the flag in arguments means it survives when the fragment is recreated.
            args.putBoolean("BUNDLE_IS_EDIT", isEdit)
            fragment.arguments = args
            return fragment
        }
    }

    private fun setupViews() {
        // The observer below captures this local copy. Observing with viewLifecycleOwner stops
        // updates at onDestroyView, before this binding goes stale.
        val binding = getBinding

        /* Toggle */

        binding.allDaySwitch.isChecked = viewModel.pastSelectedParticipants.allDay
        // A click listener fires after the switch has already toggled, so the handler reads the
        // new checked state.
        binding.allDaySwitch.setOnClickListener(this::onToggleChanged)

        binding.editParticipantsButton.setOnClickListener(this::onEditParticipantsClick)

        viewModel.pastSelectedParticipants.participants.observe(viewLifecycleOwner) {
            updateParticipantsLabel(binding, it)
        }
    }

    private fun onToggleChanged(view: View) {
        viewModel.pastSelectedParticipants.allDay = getBinding.allDaySwitch.isChecked
    }

    private fun onEditParticipantsClick(view: View) {
        // Shown through parentFragmentManager, the manager that holds this fragment, under a fixed
        // tag.
        EditParticipantsDialogFragment.newInstance()
            .show(parentFragmentManager, "EditParticipantsDialogFragment")
    }

    private fun updateParticipantsLabel(binding: MeetingEditBinding, participants: List<RequestParticipant>?) {
        // A null or empty list shows the plain label. Otherwise the count fills the _participants
        // format; for example, three participants pass 3 as the format argument.
        if (participants.isNullOrEmpty()) {
            binding.editParticipantsButton.text = getString(R.string.edit_participants)
        } else {
            binding.editParticipantsButton.text = getString(R.string._participants, participants.size)
        }
    }

    /* ==================== Override Fragment functions ==================== */

    // Get View on Create view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MeetingEditBinding.inflate(inflater, container, false)
        return getBinding.root
    }

    // Release binding reference on Destroy View
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Check if is edit
        arguments?.getBoolean("BUNDLE_IS_EDIT")

        // Initialize viewModel
        initViewModel()

        setupViews()

        super.onViewCreated(view, savedInstanceState)
    }
}
