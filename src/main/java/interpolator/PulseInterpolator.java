/*
 * Maps progress t to sin(t·π/2): 0 gives 0, 0.5 gives about 0.71, and 1 gives 1.
 */
package interpolator;

import android.view.animation.Interpolator;

/**
 * Eases out like a pulse: fast at the start, settling at the end (a quarter sine wave). Played in
 * REVERSE, the way back starts slow and ends fast.
 */
public class PulseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(input * Math.PI / 2);
    }
}
