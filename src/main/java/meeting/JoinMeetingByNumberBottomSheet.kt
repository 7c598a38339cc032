/*
 * Shows a bottom sheet where the user enters a meeting number, turns that number into a join link
 * through a view model, and starts the link's join intent. The pjsip chat session is opened in
 * onViewCreated before the view model factory is built from it, and it is released in
 * onDestroyView, so it lives only as long as the view. On a join click, a coroutine on
 * lifecycleScope logs analytics and fetches the meeting on the IO dispatcher. It then returns to
 * the main thread to show an error or start the activity.
 */
package meeting

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.binding.JoinMeetingByNumberBinding
import app.meeting.model.JoinLinkResult
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.snetconnect.mobile6.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JoinMeetingByNumberBottomSheet: BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): JoinMeetingByNumberBottomSheet {
            val args = Bundle()

            val fragment = JoinMeetingByNumberBottomSheet()
            fragment.setArguments(args)

            return fragment
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    private var binding: JoinMeetingByNumberBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView clears binding, so it is only for
     * use while the view exists.
     */
    private val requireBinding get() = binding!!

    private var factory: JoinMeetingByNumberViewModelFactory? = null
    private lateinit var viewModel: MeetingRepositoryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = JoinMeetingByNumberBinding.inflate(inflater, container, false)

        // Set bold type face to 'Join Meeting' label
        requireBinding.joinMeetingByNumberTextView.typeface = App.getInstance().boldTypeface
        // Set regular type face to 'Join' button
        requireBinding.joinTextView.typeface = App.getInstance().regularTypeface
        // Set bold type face to 'Cancel' button
        requireBinding.cancelTextView.typeface = App.getInstance().boldTypeface

        return requireBinding.root
    }

    override fun onDestroyView() {
        // Releases the session opened in onViewCreated, before the base teardown runs and the
        // binding is cleared.
        App.getInstance().pjsipManager.releaseChatSession()
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        App.getInstance().pjsipManager.initChatSession()
        // The force unwrap relies on initChatSession on the line above having produced a session.
        val meetingSession = App.getInstance().pjsipManager.getChatSession()!!
        factory = JoinMeetingByNumberViewModelFactory(meetingSession)
        viewModel = ViewModelProvider(this, factory!!).get(MeetingRepositoryViewModel::class.java)

        requireBinding.meetingNumberEditText.requestFocus()

        requireBinding.joinButtonView.setOnClickListener { view ->
            lifecycleScope.launch {
                val meetingNumber = requireBinding.meetingNumberEditText.text.toString()
                if (meetingNumber.isNotEmpty()) {
                    requireBinding.joiningMeetingProgressBar.visibility = View.VISIBLE
                    var fetchResult: JoinLinkResult? = null
                    // fetchResult is assigned inside this block and read only after withContext
                    // returns, so the later reads see the fetched value.
                    withContext(Dispatchers.IO) {
                        Logger.log("JoinMeetingByNumberBs", "Analytics: join meeting")
                        viewModel.getAnalyticsRepository().meetingJoined(true)
                        fetchResult = viewModel.fetchMeeting(meetingNumber)
                    }
                    // A non-null error message shows a toast, closes the sheet, and leaves the
                    // coroutine before any link handling runs.
                    fetchResult?.errorMessage(requireContext())?.let {
                        Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                        this@JoinMeetingByNumberBottomSheet.dismiss()
                        return@launch
                    }
                    val link = fetchResult?.url
                    requireBinding.joiningMeetingProgressBar.visibility = View.GONE
                    // link is null when the fetch returned null or gave no url, and both cases
                    // fall to the generic failure toast.
                    if (link != null) {
                        val joinMeetingIntent = viewModel.buildJoinIntent(link)
                        try {
                            requireActivity().startActivity(joinMeetingIntent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(requireContext(), R.string.failed_to_join_meeting, Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        }
                    } else {
                        Toast.makeText(requireContext(), R.string.failed_to_join_meeting, Toast.LENGTH_SHORT).show()
                    }
                    // Runs after either branch, so the sheet closes whether or not the join
                    // activity started.
                    this@JoinMeetingByNumberBottomSheet.dismiss()
                } else {
                    // Empty input leaves the sheet open and skips the fetch, so the user can type
                    // a number and try again.
                    Toast.makeText(requireContext(), R.string.meeting_number_empty, Toast.LENGTH_SHORT).show()
                }
            }
        }

        requireBinding.cancelButtonView.setOnClickListener { view ->
            this@JoinMeetingByNumberBottomSheet.dismiss()
        }
    }

}
