// Stand-in for androidx.constraintlayout.motion.widget.MotionLayout of constraintlayout 2.x, whose resources the
// API 29 aapt here cannot compile (constraintlayout 1.1.3 is used instead). Only what the call screen's
// CallRecordingView calls: a ConstraintLayout with a transition progress (0 = start, 1 = end) that
// transitionToStart/transitionToEnd animate. No MotionScene is read, so the children keep their layout.
package androidx.constraintlayout.motion.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MotionLayout extends ConstraintLayout {

    private float progress;
    private ValueAnimator animator;

    public MotionLayout(Context context) {
        super(context);
    }

    public MotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MotionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float pos) {
        if (animator != null) {
            animator.cancel();
        }
        progress = Math.max(0f, Math.min(1f, pos));
        requestLayout();
    }

    public void transitionToStart() {
        animateTo(0f);
    }

    public void transitionToEnd() {
        animateTo(1f);
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, target);
        // Always 300 ms here; MotionLayout takes the duration from the transition in its
        // MotionScene.
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            requestLayout();
        });
        animator.start();
    }
}
