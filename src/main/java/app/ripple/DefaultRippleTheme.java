/*
 * A singleton ripple theme that always passes RippleValues.black() as a light-theme color to the
 * Companion helpers. Color therefore comes back as black unchanged, and alpha is the light or dark
 * ripple alpha chosen by that color's luminance. Each getter wraps its work in its own replaceable
 * group with a distinct key.
 */
package app.ripple;

import androidx.compose.material.ripple.RippleAlpha;
import androidx.compose.runtime.Composer;

final class DefaultRippleTheme implements RippleTheme {
    public static final DefaultRippleTheme INSTANCE = new DefaultRippleTheme();

    private DefaultRippleTheme() {
    }

    @Override
    public long getRippleColor(Composer composer, int changed) {
        composer.startReplaceableGroup(602926092);
        long color = RippleTheme.Companion.toRippleColor(RippleValues.black(), true);
        composer.endReplaceableGroup();
        return color;
    }

    @Override
    public RippleAlpha getRippleAlpha(Composer composer, int changed) {
        composer.startReplaceableGroup(-261015834);
        RippleAlpha alpha = RippleTheme.Companion.toRippleAlpha(RippleValues.black(), true);
        composer.endReplaceableGroup();
        return alpha;
    }
}
