package app.ripple;

import androidx.compose.runtime.Composer;

import c2.a0_2;

/**
 * Stateless, so the private constructor makes every caller share INSTANCE.
 */
final class DefaultRippleTheme implements RippleTheme {
    public static final DefaultRippleTheme INSTANCE = new DefaultRippleTheme();

    private DefaultRippleTheme() {
    }

    @Override
    public long getRippleColor(Composer composer, int changed) {
        // Each start must be matched by an end before returning, or the composer's group nesting
        // goes out of step.
        composer.startReplaceableGroup(602926092);
        long color = RippleTheme.Companion.toRippleColor(a0_2.b.a(), true);
        composer.endReplaceableGroup();
        return color;
    }

    @Override
    public RippleAlpha getRippleAlpha(Composer composer, int changed) {
        composer.startReplaceableGroup(-261015834);
        RippleAlpha alpha = RippleTheme.Companion.toRippleAlpha(a0_2.b.a(), true);
        composer.endReplaceableGroup();
        return alpha;
    }
}
