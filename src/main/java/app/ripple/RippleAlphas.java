/*
 * Holds ripple alpha sets as shared constants behind package-private getters, so every caller
 * receives the same instances.
 */
package app.ripple;

import androidx.compose.material.ripple.RippleAlpha;

/**
 * The ripple alpha sets of the default theme (dragged, focused, hovered, pressed): a light theme
 * with light content, a light theme with dark content, and a dark theme.
 */
final class RippleAlphas {
    private static final RippleAlpha LIGHT_RIPPLE = new RippleAlpha(0.16f, 0.24f, 0.08f, 0.24f);
    private static final RippleAlpha DARK_RIPPLE = new RippleAlpha(0.08f, 0.12f, 0.04f, 0.12f);
    private static final RippleAlpha DISABLED_RIPPLE = new RippleAlpha(0.08f, 0.12f, 0.04f, 0.10f);

    /**
     * Private, so the class has no instances and only its static getters are used.
     */
    private RippleAlphas() {
    }

    static RippleAlpha getLightRipple() {
        return LIGHT_RIPPLE;
    }

    static RippleAlpha getDarkRipple() {
        return DARK_RIPPLE;
    }

    static RippleAlpha getDisabledRipple() {
        return DISABLED_RIPPLE;
    }
}
