/*
 * Contract for supplying ripple color and alpha during composition, plus a shared Companion with
 * helpers that map a content color and theme lightness to them.
 */
package app.ripple;

import androidx.compose.material.ripple.RippleAlpha;
import androidx.compose.runtime.Composer;

public interface RippleTheme {
    Companion Companion = RippleTheme.Companion.INSTANCE;

    long getRippleColor(Composer composer, int changed);

    RippleAlpha getRippleAlpha(Composer composer, int changed);

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Example: on a light theme any color is returned as is. On a dark theme, luminance 0.3
         * becomes white, while exactly 0.5 stays, because the test is strict.
         */
        public final long toRippleColor(long color, boolean lightTheme) {
            float luminance = RippleValues.luminance(color);
            // A dark color on a dark theme falls back to white
            return !lightTheme && luminance < 0.5 ? RippleValues.white() : color;
        }

        /**
         * A dark theme gets the disabled alpha whatever the color. On a light theme, luminance of
         * exactly 0.5 is not above the threshold and gets the dark ripple alpha.
         */
        public final RippleAlpha toRippleAlpha(long color, boolean lightTheme) {
            if (!lightTheme) {
                return RippleAlphas.getDisabledRipple();
            } else {
                return RippleValues.luminance(color) > 0.5 ? RippleAlphas.getLightRipple() : RippleAlphas.getDarkRipple();
            }
        }
    }
}
