/*
 * Plays one video in a VideoView with play/pause, a seek bar, elapsed and total time labels, a
 * mute toggle and tappable chrome, all driven by a view model shared with the hosting activity.
 * The view model is built from a factory set in onViewCreated. The view then observes its LiveData
 * for chrome visibility, the sender name and mute state. startPlayback and pausePlayback also
 * start and stop the progressUpdater loop that refreshes the labels and seek bar. onPause writes
 * the position and playing state back to the view model, and onPlayerPrepared reads them to
 * resume.
 */
package app.action

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.binding.VideoPreviewBinding
import app.chat.Extension
import com.zenvavan.glocomgo.App

class MediaPreviewFragment2 : Fragment() {

    companion object Factory {
        fun create(): MediaPreviewFragment2 = MediaPreviewFragment2()
    }

    /**
     * Holds the inflated layout only between onCreateView and onDestroyView; binding throws
     * outside that window, so every view access, the progressUpdater loop included, must stop by
     * then.
     */
    private var _binding: VideoPreviewBinding? = null

    private val binding: VideoPreviewBinding
        get() = _binding!!

    /**
     * Scoped to the activity, so it outlives this view; the lambda runs on first access and throws
     * while viewModelFactory is null, which is why onViewCreated assigns the factory before
     * observeViewModel reads viewModel.
     */
    private val viewModel: MediaPreviewViewModel by activityViewModels {
        viewModelFactory ?: throw UninitializedPropertyAccessException(
            "lateinit property mediaPreviewActivityViewModelFactory has not been initialized"
        )
    }

    private var viewModelFactory: MediaPreviewViewModelFactory? = null

    /**
     * Set only once the video is prepared; until then applyMuteState can switch the icons but has
     * no player whose volume it can change.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Redraws the time labels and seek bar from the VideoView, then reposts itself every 10 ms
     * while the video plays, so one start keeps it running until a pause, completion or onStop
     * removes the callback.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val currentPosition: Int = binding.videoView.currentPosition
            val duration: Int = binding.videoView.duration
            val elapsedMinutes: String = this@MediaPreviewFragment2.formatTimeUnit(
                this@MediaPreviewFragment2.minutesPart(currentPosition)
            )
            val elapsedSeconds: String = this@MediaPreviewFragment2.formatTimeUnit(
                this@MediaPreviewFragment2.secondsPart(currentPosition)
            )
            val totalMinutes: String = this@MediaPreviewFragment2.formatTimeUnit(
                minutesPart(duration)
            )
            val totalSeconds: String = this@MediaPreviewFragment2.formatTimeUnit(
                secondsPart(duration)
            )

            this@MediaPreviewFragment2.binding.elapsedTime.text = "$elapsedMinutes:$elapsedSeconds"
            this@MediaPreviewFragment2.binding.totalTime.text = "$totalMinutes:$totalSeconds"

            if (this@MediaPreviewFragment2.binding.videoView.isPlaying) {
                this@MediaPreviewFragment2.binding.seekBar.postDelayed(this, 10L)
            }

            // Percent played, on the same 0 to 100 scale the seek listener divides by: 30000 ms
            // into a 120000 ms clip gives 25.
            val progress: Int = ((currentPosition.toFloat() / duration) * 100).toInt()
            this@MediaPreviewFragment2.binding.seekBar.progress = progress
        }
    }

    /**
     * Pads to two digits, so 5 becomes "05" and 42 stays "42"; the helpers below never return more
     * than 59 for a non-negative time.
     */
    private fun formatTimeUnit(timeUnit: Int): String =
        if (timeUnit < 10) "0$timeUnit" else timeUnit.toString()

    /**
     * Minutes within the hour, with hours dropped: 3725000 ms (1 h 2 min 5 s) gives 2.
     */
    private fun minutesPart(currentPosition: Int): Int =
        currentPosition % (1000 * 60 * 60) / (1000 * 60)

    /**
     * Seconds within the minute: 3725000 ms becomes 125000 after the hour modulo, then 5000 after
     * the minute modulo, so 5.
     */
    private fun secondsPart(currentPosition: Int): Int =
        currentPosition % (1000 * 60 * 60) % (1000 * 60) / 1000

    /**
     * Called by the getShowSaveButton observer: true silences the player and shows the muted icon,
     * and false restores full volume.
     */
    private fun applyMuteState(muted: Boolean) = with(binding) {
        if (muted) {
            mediaPlayer?.setVolume(0.0f, 0.0f)
            videoMutedIcon.visibility = View.VISIBLE
            videoUnmutedIcon.visibility = View.GONE
        } else {
            mediaPlayer?.setVolume(1.0f, 1.0f)
            videoMutedIcon.visibility = View.GONE
            videoUnmutedIcon.visibility = View.VISIBLE
        }
    }

    private fun bindClickListeners() = with(binding) {
        playPauseButton.setOnClickListener(this@MediaPreviewFragment2::onPlayPauseClick)
        // Tapping the video area toggles the controls rather than playback.
        videoViewContainer.setOnClickListener(this@MediaPreviewFragment2::onRetryClick)
        videoMuteUnmuteButton.setOnClickListener(this@MediaPreviewFragment2::onMuteClick)
    }

    private fun onPlayPauseClick(view: View) {
        if (binding.videoView.isPlaying) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }

    private fun onRetryClick(view: View) {
        viewModel.toggleControls()
    }

    private fun onMuteClick(view: View) {
        // Flips the value currently held in getShowSaveButton and passes it to setShowControls;
        // the !! requires that LiveData to already hold a value.
        val muted = !viewModel.getShowSaveButton().value!!
        viewModel.setShowControls(muted)
    }

    /**
     * On completion the video rewinds to the start and the UI shows the paused state, without
     * calling pause on the finished player.
     */
    private fun onPlaybackCompleted(mp: MediaPlayer) {
        binding.videoView.seekTo(0)
        showPausedState()
    }

    /**
     * Runs once the VideoView has loaded the media: it restores the position saved by onPause and
     * resumes only if isShareEnabled, which onPause filled from isPlaying.
     */
    private fun onPlayerPrepared(mp: MediaPlayer) {
        binding.videoView.seekTo(viewModel.getPosition())
        if (viewModel.isShareEnabled()) {
            startPlayback()
        } else {
            // A single run fills in the time labels and seek bar for the restored position; it
            // does not repost, because the video is not playing.
            progressUpdater.run()
            pausePlayback()
        }

        // keep screen on while playing
        mp.setScreenOnWhilePlaying(true)

        // The observer may have run before any player existed, so the saved mute state is applied
        // here directly.
        if (viewModel.getShowSaveButton().value!!) {
            mp.setVolume(0f, 0f)
        }

        // Stored last so that later applyMuteState calls can reach the player's volume.
        mediaPlayer = mp
    }

    private fun pausePlayback() {
        binding.videoView.pause()
        binding.playButton.visibility = View.VISIBLE
        binding.pauseButton.visibility = View.GONE
        binding.seekBar.removeCallbacks(progressUpdater)
    }

    private fun startPlayback() {
        binding.videoView.start()
        binding.playButton.visibility = View.GONE
        binding.pauseButton.visibility = View.VISIBLE
        // Starts the progress loop 15 ms later; progressUpdater then keeps reposting itself while
        // the video plays.
        binding.seekBar.postDelayed(progressUpdater, 15L)
    }

    private fun observeViewModel() = with(viewModel) {
        getControlsHidden().observe(viewLifecycleOwner, ::updateChromeVisibility)
        getContact().observe(viewLifecycleOwner, ::showMediaName)
        getShowSaveButton().observe(viewLifecycleOwner, ::applyMuteState)
    }

    /**
     * Same visible result as pausePlayback but without calling pause, used when playback has
     * already ended.
     */
    private fun showPausedState() {
        binding.playButton.visibility = View.VISIBLE
        binding.pauseButton.visibility = View.GONE
        binding.seekBar.removeCallbacks(progressUpdater)
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, ::applySystemBarInsets)
    }

    /**
     * Keeps the bottom bar inside the system bars by copying their insets into its margins, and
     * returns the same insets object without consuming it.
     */
    private fun applySystemBarInsets(view: View, windowInsets: WindowInsetsCompat) =
        windowInsets.also {
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topPadding = insets.top

            with(binding.bottomBar) {
                val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = topPadding
                layoutParams.rightMargin = insets.right
                layoutParams.leftMargin = insets.left
                layoutParams.bottomMargin = insets.bottom
                this.layoutParams = layoutParams
            }
        }

    private fun setBottomBarHidden(hidden: Boolean) {
        if (hidden) {
            binding.bottomBar.visibility = View.GONE
        } else {
            binding.bottomBar.visibility = View.VISIBLE
        }
    }

    private fun setPlayPauseHidden(hidden: Boolean) {
        if (hidden) {
            binding.playPauseButton.visibility = View.GONE
        } else {
            binding.playPauseButton.visibility = View.VISIBLE
        }
    }

    private fun showMediaName(contact: Extension) {
        // The name is shown only when isDeleteAllowed is true; otherwise senderName keeps its
        // layout visibility.
        if (!viewModel.isDeleteAllowed()) return
        with(binding.senderName) {
            visibility = View.VISIBLE
            text = contact.name
        }
    }

    /**
     * One hidden flag drives both the bottom bar and the play/pause button, so they always appear
     * and vanish together.
     */
    private fun updateChromeVisibility(hidden: Boolean) {
        setBottomBarHidden(hidden)
        setPlayPauseHidden(hidden)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = VideoPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        // Saved before super so the view model keeps the position and playing state while the view
        // is recreated; onPlayerPrepared reads both back.
        viewModel.setPosition(binding.videoView.currentPosition)
        viewModel.setShareEnabled(binding.videoView.isPlaying)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Stops the progress loop so it cannot run after the view is destroyed and binding becomes
        // null.
        binding.seekBar.removeCallbacks(progressUpdater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before anything reads viewModel, since the activityViewModels lambda throws
        // while it is null; the !! requires the call history manager to exist.
        viewModelFactory = MediaPreviewViewModelFactory(
            App.getInstance().pjsipManager.getCallHistoryManager()!!
        )

        setupWindowInsets()
        bindClickListeners()
        observeViewModel()

        binding.videoView.setVideoURI(viewModel.getMediaUri())
        binding.videoView.setOnCompletionListener(::onPlaybackCompleted)
        binding.videoView.setOnPreparedListener(::onPlayerPrepared)

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Maps 0 to 100 back to milliseconds: 40 on a 90000 ms clip gives 36000, shown
                    // as 00:36, before the seek.
                    val position = (progress.toFloat() / 100 * binding.videoView.duration).toInt()
                    val elapsedMinutes = formatTimeUnit(minutesPart(position))
                    val elapsedSeconds = formatTimeUnit(secondsPart(position))
                    binding.elapsedTime.text = "$elapsedMinutes:$elapsedSeconds"
                    binding.videoView.seekTo(position)
                }
            }

            // Dragging pauses playback and stops the loop so it does not overwrite the thumb;
            // releasing always starts playback, even if the video was paused before.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                pausePlayback()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                startPlayback()
            }
        })
    }
}
