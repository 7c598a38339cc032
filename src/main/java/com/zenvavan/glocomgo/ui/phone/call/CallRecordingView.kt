/*
 * Shows a blinking recording indicator on the call screen and, when the user may control
 * recording, a collapsible pair of pause/resume and stop buttons. Button clicks only notify
 * callRecordingControlListener; the display changes to paused or recording only when the host then
 * calls pauseRecording or resumeRecording. Five boolean flags hold the shown state,
 * updateViewState redraws every child view from them, and the save/restore overrides carry them
 * across recreation in a Bundle. The child views are looked up in onFinishInflate, so the public
 * methods depend on it having run first.
 */
package com.zenvavan.glocomgo.ui.phone.call

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.snetconnect.mobile6.R

class CallRecordingView(context: Context, attrs: AttributeSet) : MotionLayout(context, attrs) {

    /**
     * Set once setHideCallRecording shows the view, and cleared only by hideRecordingView; while
     * true, further setHideCallRecording calls change nothing.
     */
    private var recordingVisible: Boolean = false
    private var expanded: Boolean = false
    private var paused: Boolean = false
    /**
     * This flag and stopButtonVisible are always set together from the same permission argument;
     * when both are false the expand button is hidden as well.
     */
    private var pauseButtonVisible: Boolean = false
    private var stopButtonVisible: Boolean = false

    interface CallRecordingControlListener {
        fun onStopRecording()
        fun onResumeRecording()
        fun onPauseRecording()
    }
    /**
     * With no listener set, the pause, resume and stop buttons do nothing.
     */
    var callRecordingControlListener: CallRecordingControlListener? = null

    private lateinit var motionLayout: MotionLayout
    private lateinit var container: ConstraintLayout
    private lateinit var expandButton: Button
    private lateinit var pauseResumeButton: Button
    private lateinit var stopButton: Button
    private lateinit var callRecordingRECInnerCircle: View
    private lateinit var expandButtonAnimation: Animator
    private lateinit var collapseButtonAnimation: Animator
    private lateinit var recordingAnimation: Animator

    /**
     * The parent's own saved state is nested under stateKey, so the Bundle can stand in for the
     * Parcelable that MotionLayout would return.
     */
    private val stateKey = "savedState"
    private val expandedKey = "savedExpanded"
    private val pausedKey = "savedIsPaused"
    private val recordingKey = "savedIsRecording"
    private val pauseEnabledKey = "savePauseEnabled"
    private val stopEnabledKey = "saveStopEnabled"

    /**
     * Merges the layout's children into this view; the lateinit references are bound later, in
     * onFinishInflate.
     */
    init {
        inflateLayout(context)
    }


    /**
     * Collapses the panel and hides both control buttons, which also hides the expand button, but
     * leaves paused and recordingVisible unchanged.
     */
    fun reset() {
        expanded = false
        pauseButtonVisible = false
        stopButtonVisible = false

        updateViewState()
    }

    /**
     * Sets paused, so the blink loop stops restarting itself once its current cycle ends.
     */
    fun pauseRecording() {
        showPausedState()
    }

    /**
     * The blink animation must be started again here because the loop in createAnimations ends
     * while paused is true.
     */
    fun resumeRecording() {
        showRecordingState()
    }


    /**
     * Example: VISIBLE_FOR_RECORDING_CONTROLLER with control enabled shows the indicator and both
     * buttons; any other non-HIDDEN type with control disabled shows the indicator alone, with the
     * expand button hidden.
     */
    fun setHideCallRecording(
        isCallRecordingControlEnabledForUser: Boolean,
        hideCallRecordingType: PbxwareConfig.AdditionalConfig.HideCallRecording
    ) {
        when (hideCallRecordingType) {
            PbxwareConfig.AdditionalConfig.HideCallRecording.HIDDEN -> {
                motionLayout.visibility = View.GONE
                return
            }
            PbxwareConfig.AdditionalConfig.HideCallRecording.VISIBLE_FOR_RECORDING_CONTROLLER -> {
                if (!isCallRecordingControlEnabledForUser) {
                    motionLayout.visibility = View.GONE
                    return
                }
            }
            else -> {
            }
        }

        // Stops a repeated call from resetting paused or expanded, or from starting the blink
        // animation a second time.
        if (recordingVisible) {
            return
        }

        motionLayout.visibility = View.VISIBLE
        paused = false
        expanded = false
        recordingVisible = true
        pauseButtonVisible = isCallRecordingControlEnabledForUser
        stopButtonVisible = isCallRecordingControlEnabledForUser

        recordingAnimation.start()

        updateViewState()
    }


    fun hideRecordingView() {
        hideLayout()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The !! makes a missing id in view_call_recording fail here, at inflation, instead of at
        // first use.
        motionLayout = findViewById<MotionLayout>(R.id.callRecordingMotionLayout)!!
        container = findViewById<ConstraintLayout>(R.id.callRecordingContainerConstraintLayout)!!
        expandButton = findViewById<Button>(R.id.callRecordingExpandButton)!!
        pauseResumeButton = findViewById<Button>(R.id.callRecordingPauseResumeButton)!!
        stopButton = findViewById<Button>(R.id.callRecordingStopButton)!!
        callRecordingRECInnerCircle = findViewById<View>(R.id.callRecordingRECViewInnerCircle)!!

        // INVISIBLE keeps the space laid out until setHideCallRecording shows the view.
        if (!recordingVisible) {
            motionLayout.visibility = View.INVISIBLE
        }

        // Must follow the lookups because the animators target these views.
        createAnimations()

        expandButton.setOnClickListener { toggleExpanded(it) }
        pauseResumeButton.setOnClickListener { togglePauseResume(it) }
        stopButton.setOnClickListener { handleStopClick(it) }
    }

    /**
     * Only a Bundle produced by onSaveInstanceState is read; for any other state the flags keep
     * their values and the parent receives null.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var superState: Parcelable? = null

        if (state is Bundle) {
            expanded = state.getBoolean(expandedKey, false)
            paused = state.getBoolean(pausedKey, false)
            recordingVisible = state.getBoolean(recordingKey, false)
            pauseButtonVisible = state.getBoolean(pauseEnabledKey, false)
            stopButtonVisible = state.getBoolean(stopEnabledKey, false)

            superState = state.getParcelable(stateKey)

            updateViewState()
        }

        super.onRestoreInstanceState(superState)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()

        bundle.apply {
            putParcelable(stateKey, super.onSaveInstanceState())
            putBoolean(expandedKey, expanded)
            putBoolean(pausedKey, paused)
            putBoolean(recordingKey, recordingVisible)
            putBoolean(pauseEnabledKey, pauseButtonVisible)
            putBoolean(stopEnabledKey, stopButtonVisible)
        }

        return bundle
    }

    /**
     * The MotionLayout transition and the button rotation and fade animation run independently,
     * each with its own timing; the flag is flipped only after both have started.
     */
    private fun toggleExpanded(view: View) {
        if (expanded) {
            motionLayout.transitionToStart()
            collapseButtonAnimation.start()
        } else {
            motionLayout.transitionToEnd()
            expandButtonAnimation.start()
        }
        expanded = !expanded
    }

    private fun inflateLayout(context: Context) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_call_recording, this)
    }

    /**
     * Does not touch paused itself, so pressing twice before the host responds asks for the same
     * action twice.
     */
    private fun togglePauseResume(view: View) {
        if (paused) {
            callRecordingControlListener?.onResumeRecording()
        } else {
            callRecordingControlListener?.onPauseRecording()
        }
    }

    private fun showPausedState() {
        container.setBackground(ContextCompat.getDrawable(context, R.drawable.call_recording_paused_background))
        pauseResumeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_resume_recording))
        paused = true
    }

    /**
     * Each AnimatorSet applies its 1000 ms duration to every child, so in the expand set the
     * rotation and both fades run together for 1 s after a 100 ms delay; the collapse set mirrors
     * it.
     */
    private fun createAnimations() {
        var rotate = ObjectAnimator.ofFloat(expandButton, "rotation", 0f, 180f)
        val fadePauseButton = ObjectAnimator.ofFloat(pauseResumeButton, "alpha", 0f, 1f)
        val fadeStopButton = ObjectAnimator.ofFloat(stopButton, "alpha", 0f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.play(rotate).with(fadePauseButton).with(fadeStopButton)
        animatorSet.startDelay = 100
        animatorSet.duration = 1000
        expandButtonAnimation = animatorSet

        rotate = ObjectAnimator.ofFloat(expandButton, "rotation", 180f, 0f)
        val unfadePauseButton = ObjectAnimator.ofFloat(pauseResumeButton, "alpha", 1f, 0f)
        val unfadeStopButton = ObjectAnimator.ofFloat(stopButton, "alpha", 1f, 0f)
        val animatorSet2 = AnimatorSet()
        animatorSet2.play(rotate).with(unfadePauseButton).with(unfadeStopButton)
        animatorSet2.startDelay = 100
        animatorSet2.duration = 1000
        collapseButtonAnimation = animatorSet2

        val animatorSetInner1 = ObjectAnimator.ofFloat(callRecordingRECInnerCircle, "alpha", 1f, 0f)
        val animatorSetInner2 = ObjectAnimator.ofFloat(callRecordingRECInnerCircle, "alpha", 0f, 1f)
        val animatorSetInner = AnimatorSet()
        // Fade out then fade in, 1000 ms each, so one blink cycle lasts 2 s.
        animatorSetInner.playSequentially(animatorSetInner1, animatorSetInner2)
        animatorSetInner.duration = 1000
        recordingAnimation = animatorSetInner

        // Keep the recording indicator blinking until recording is paused
        animatorSetInner.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Because paused is checked only here, a pause takes effect at the end of the running
            // cycle, up to 2 s later.
            override fun onAnimationEnd(animator: Animator) {
                if (!paused) {
                    recordingAnimation.start()
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }

        })
    }

    /**
     * Jumps straight to end values with no animation, for example expanded gives progress 1,
     * rotation 180 and alpha 1, so it matches where the toggle animations finish.
     */
    private fun updateViewState() {
        if (paused) {
            showPausedState()
        } else {
            container.setBackground(ContextCompat.getDrawable(context, R.drawable.call_recording_background))
            pauseResumeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_pause_recording))
        }

        if (expanded) {
            motionLayout.progress = 1f
            expandButton.rotation = 180f
            pauseResumeButton.alpha = 1f
            stopButton.alpha = 1f
        } else {
            motionLayout.progress = 0f
            expandButton.rotation = 0f
            pauseResumeButton.alpha = 0f
            stopButton.alpha = 0f
        }

        // Only ever makes the view visible; hiding happens in hideLayout and setHideCallRecording.
        if (recordingVisible) {
            motionLayout.visibility = View.VISIBLE
        }

        if (!pauseButtonVisible) {
            pauseResumeButton.visibility = View.GONE
        } else {
            pauseResumeButton.visibility = View.VISIBLE
        }

        if (!stopButtonVisible) {
            stopButton.visibility = View.GONE
        } else {
            stopButton.visibility = View.VISIBLE
        }

        // The expand button is shown when at least one control button is.
        if (!pauseButtonVisible && !stopButtonVisible) {
            expandButton.visibility = View.GONE
        } else {
            expandButton.visibility = View.VISIBLE
        }
    }

    private fun showRecordingState() {
        container.setBackground(ContextCompat.getDrawable(context, R.drawable.call_recording_background))
        pauseResumeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_pause_recording))
        recordingAnimation.start()
        paused = false
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space; clearing recordingVisible lets the next
     * setHideCallRecording call show the view again.
     */
    private fun hideLayout() {
        motionLayout.visibility = View.INVISIBLE
        recordingVisible = false
    }

    /**
     * The view does not hide itself on stop; that is left to the host's listener.
     */
    private fun handleStopClick(view: View) {
        callRecordingControlListener?.onStopRecording()
    }
}
