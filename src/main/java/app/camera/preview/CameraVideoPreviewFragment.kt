/*
 * Shows a full-screen preview of a recorded camera video, with play and pause, a seek bar and
 * elapsed and total time, plus buttons to save the clip or send it to the host activity. The
 * CameraFileInfo arrives through the fragment arguments, and its uri feeds the VideoView. A
 * self-reposting Runnable keeps the time labels and seek bar in step while playback runs; it is
 * started by startPlayback and removed on pause, on completion and in onPause. Save and send both
 * go through the view model's downloadVideoToExternalStorage, and the view model's downloadState
 * LiveData drives the save button's look.
 */
package app.camera.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.binding.CameraVideoPreviewBinding
import app.camera.preview.CameraVideoPreviewFragmentViewModel.DownloadState
import app.mediapicker.MediaItem
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.save.CameraFileInfo

/**
 * The host activity must implement Callbacks, because the exit and send paths cast
 * requireActivity() to it and would throw a ClassCastException otherwise.
 */
class CameraVideoPreviewFragment : Fragment() {

    private var _binding: CameraVideoPreviewBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * This is an instance property, so newInstance reads it through the fresh fragment object when
     * it writes the argument bundle.
     */
    private val fileInfoKey = "VIDEO_PREVIEW_CAMERA_FILE_INFO"

    /**
     * This is lateinit and is assigned in onViewCreated; the viewModels lambda reads it only when
     * viewModel is first used, so that first use must come after the assignment.
     */
    private lateinit var cameraVideoPreviewFragmentViewModelFactory: CameraVideoPreviewViewModelFactory

    private var cameraFileInfo: CameraFileInfo? = null

    private val viewModel: CameraVideoPreviewFragmentViewModel by viewModels {
        cameraVideoPreviewFragmentViewModelFactory
    }

    companion object {
        fun newInstance(cameraFileInfo: CameraFileInfo): CameraVideoPreviewFragment {
            val fragment = CameraVideoPreviewFragment()

            val bundle = Bundle()
            bundle.putParcelable(fragment.fileInfoKey, cameraFileInfo)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CameraVideoPreviewBinding.inflate(inflater, container, false)

        // Navigation bar color
        requireActivity().window.navigationBarColor =
            ContextCompat.getColor(requireContext(), android.R.color.black)

        // Status bar color
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), android.R.color.black)

        // Status bar icon color
        WindowCompat.getInsetsController(
            requireActivity().window, binding.root
        )?.isAppearanceLightStatusBars =
            false

        // Navigation bar icon color
        WindowCompat.getInsetsController(
            requireActivity().window, binding.root
        )?.isAppearanceLightNavigationBars =
            false

        return binding.root
    }

    override fun onDestroyView() {
        // Releases the history manager that onViewCreated set up, so each view creation is paired
        // with one release.
        App.getInstance().pjsipManager.releaseHistoryManager()
        super.onDestroyView()
        // Cleared after super so that views stay reachable during teardown, while later binding
        // access is blocked.
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Stops the repeating progress updater so it does not keep running while the fragment is
        // not in the foreground.
        binding.videoSeekBar.removeCallbacks(progressUpdater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The history manager has to be initialised first, because the factory below unwraps
        // getHistoryManager() with !! and would throw if it returned null.
        App.getInstance().pjsipManager.initHistoryManager()
        cameraVideoPreviewFragmentViewModelFactory =
            CameraVideoPreviewViewModelFactory(App.getInstance().pjsipManager.getHistoryManager()!!)

        // Read args
        cameraFileInfo = arguments?.getParcelable(fileInfoKey)

        // This assumes newInstance supplied the argument; with no CameraFileInfo the !! throws
        // here.
        binding.videoView.setVideoURI(cameraFileInfo!!.uri)
        binding.videoView.setOnCompletionListener { showPlayButton() }
        // Playback begins on its own as soon as the video is prepared, and that also starts the
        // progress updater.
        binding.videoView.setOnPreparedListener { startPlayback() }
        binding.videoSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val duration = binding.videoView.duration
                    // Maps the percent position of the seek bar onto milliseconds, for example
                    // progress 25 with a duration of 200000 gives 50000, which shows as "00:50".
                    val newPosition = ((progress / 100.0f) * duration).toInt()
                    val minute = formatTimeUnit(minutePart(newPosition))
                    val second = formatTimeUnit(secondPart(newPosition))
                    binding.elapsedTimeTextView.setText("$minute:$second")
                    binding.videoView.seekTo(newPosition)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Pausing during the drag removes the updater, so it cannot overwrite the position
                // the user is dragging to.
                pausePlayback()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                startPlayback()
            }
        })

        binding.videoView.setOnClickListener {
            // Tapping the video toggles the play/pause frame and the seek controls together, so
            // both are always either shown or hidden as a pair.
            if (binding.seekControls.visibility == View.VISIBLE) {
                binding.playPauseButtonFrame.visibility = View.GONE
                binding.seekControls.visibility = View.GONE
            } else {
                binding.playPauseButtonFrame.visibility = View.VISIBLE
                binding.seekControls.visibility = View.VISIBLE
            }
        }

        // This is the first use of viewModel, which is why it has to come after the factory
        // assignment above.
        observeDownloadState()
        setupClickListeners()

        // Apply flag to keep the screen on
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setupClickListeners() {
        binding.downloadButton.setOnClickListener { downloadVideo() }
        binding.sendButton.setOnClickListener { sendVideo() }
        binding.playPauseButtonFrame.setOnClickListener {
            if (binding.videoView.isPlaying) pausePlayback()
            else startPlayback()
        }

        binding.exitButton.setOnClickListener {
            (requireActivity() as Callbacks).onCancel()
        }
    }

    private fun observeDownloadState() {
        viewModel.downloadState.observe(viewLifecycleOwner) { state ->
            updateDownloadState(state)
        }
    }

    private fun updateDownloadState(state: DownloadState) {
        // Only the DOWNLOAD and DOWNLOADED states change the UI, and any other state leaves the
        // current views as they are.
        when (state) {
            DownloadState.DOWNLOAD -> {
                binding.downloadButton.visibility = View.VISIBLE
                binding.downloadedButton.visibility = View.GONE

                binding.downloadStateTextView.text = requireContext().getString(R.string.save)
                binding.downloadStateTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
            }

            DownloadState.DOWNLOADED -> {
                binding.downloadButton.visibility = View.GONE
                binding.downloadedButton.visibility = View.VISIBLE

                binding.downloadStateTextView.text = requireContext().getString(R.string.saved)
                binding.downloadStateTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.secondaryColor
                    )
                )
            }

            else -> {

            }
        }
    }

    private fun downloadVideo() {
        // The coroutine runs on the main thread and is cancelled when the view is destroyed. Both
        // buttons are disabled so that neither one can start a second copy while this one is still
        // running.
        viewLifecycleOwner.lifecycleScope.launch {
            Toast.makeText(requireContext(), R.string.saving, Toast.LENGTH_SHORT).show()
            disableDownloadClicks()
            disableSendClicks()

            val mediaItem =
                viewModel.downloadVideoToExternalStorage(requireContext(), cameraFileInfo!!)

            // Switches to the main dispatcher to touch views after the suspend call returns. Both
            // buttons are re-enabled whether the copy succeeded or failed.
            withContext(Dispatchers.Main) {
                enableDownloadClicks()
                enableSendClicks()

                if (mediaItem == null) {
                    Toast.makeText(requireContext(), R.string.download_failed, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Only a non-null result marks the clip as saved; a null result just shows a
                    // toast, and the state stays as it was.
                    viewModel.updateDownloadState(DownloadState.DOWNLOADED)
                }
            }
        }
    }

    private fun sendVideo() {
        // Sending reuses the same external-storage copy as saving, and on success the resulting
        // MediaItem is passed to the host activity.
        viewLifecycleOwner.lifecycleScope.launch {
            Toast.makeText(requireContext(), R.string.preparing, Toast.LENGTH_SHORT).show()
            disableDownloadClicks()
            disableSendClicks()

            val mediaItem =
                viewModel.downloadVideoToExternalStorage(requireContext(), cameraFileInfo!!)

            withContext(Dispatchers.Main) {
                enableDownloadClicks()
                enableSendClicks()

                if (mediaItem == null) {
                    Toast.makeText(
                        requireContext(),
                        R.string.preparing_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    (requireActivity() as Callbacks).onVideoSelected(mediaItem)
                }
            }
        }
    }

    private fun disableDownloadClicks() {
        binding.downloadButton.isClickable = false
        binding.downloadButton.isFocusable = false
    }

    private fun enableDownloadClicks() {
        binding.downloadButton.isClickable = true
        binding.downloadButton.isFocusable = true
    }

    private fun disableSendClicks() {
        binding.sendButton.isClickable = false
        binding.sendButton.isFocusable = false
    }

    private fun enableSendClicks() {
        binding.sendButton.isClickable = true
        binding.sendButton.isFocusable = true
    }

    /**
     * Reposts itself every 10 ms until it is removed, updating both time labels and the seek bar
     * on each pass.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            val currentPosition = binding.videoView.currentPosition
            val duration = binding.videoView.duration

            val elapsedMinutesString = formatTimeUnit(minutePart(currentPosition))
            val elapsedSecondsString = formatTimeUnit(secondPart(currentPosition))

            binding.elapsedTimeTextView.setText("$elapsedMinutesString:$elapsedSecondsString")

            val endTimeMinutesString = formatTimeUnit(minutePart(duration))
            val endTimeSecondsString = formatTimeUnit(secondPart(duration))

            binding.totalTimeTextView.setText("$endTimeMinutesString:$endTimeSecondsString")

            // The repost happens before the progress update, so the loop keeps running until one
            // of the pause, completion or onPause paths removes it.
            binding.videoSeekBar.postDelayed(this, 10)

            // Progress is stored on a 0 to 100 scale to match the percent arithmetic in
            // onProgressChanged.
            binding.videoSeekBar.progress = ((currentPosition.toFloat() / duration) * 100).toInt()
        }
    }

    private fun startPlayback() {
        binding.videoView.start()
        binding.playButton.visibility = View.GONE
        binding.pauseButton.visibility = View.VISIBLE
        // The short delay gives the VideoView time to start before the first position read.
        binding.videoSeekBar.postDelayed(progressUpdater, 15)
    }

    private fun pausePlayback() {
        binding.videoView.pause()
        binding.playButton.visibility = View.VISIBLE
        binding.pauseButton.visibility = View.GONE
        binding.videoSeekBar.removeCallbacks(progressUpdater)
    }

    private fun showPlayButton() {
        binding.playButton.visibility = View.VISIBLE
        binding.pauseButton.visibility = View.GONE
        // This is used on completion: it resets the buttons and stops the updater without calling
        // pause, because playback has already ended.
        binding.videoSeekBar.removeCallbacks(progressUpdater)
    }

    private fun formatTimeUnit(value: Int): String {
        // Zero-pads values to two digits, so 7 becomes "07" while 42 stays "42".
        return if (value < 10) "0$value" else value.toString()
    }

    private fun minutePart(duration: Int): Int {
        // Drops whole hours and keeps the minutes, so 3725000 ms gives 125000 after the hour
        // remainder, which becomes 2 minutes; labels therefore never show hours.
        return (duration % (1000 * 60 * 60) / (1000 * 60))
    }

    private fun secondPart(duration: Int): Int {
        // Keeps the seconds within the current minute, so 3725000 ms gives 125000, then 5000, then
        // 5 seconds, and together with minutePart that shows as "02:05".
        return (duration % (1000 * 60 * 60) % (1000 * 60) / 1000)
    }

    interface Callbacks {
        fun onVideoSelected(item: MediaItem)
        fun onCancel()
    }
}
