/*
 * Chooses tween animation specs for ripple enter and exit by interaction type, and builds a ripple
 * Indication that is remembered across recompositions. enterSpec and exitSpec delegate to private
 * selectors. These either return the shared static radiusSpec or build a fresh linear TweenSpec
 * per call. rememberRipple resolves defaulted arguments from RippleValues and keeps the color in
 * updated state. It rebuilds the RippleIndication only when bounded or radius changes or nothing
 * is remembered yet. Its start and end group calls must stay paired and in this order.
 */
package app.ripple;

import androidx.compose.animation.core.AnimationSpec;
import androidx.compose.animation.core.EasingKt;
import androidx.compose.animation.core.TweenSpec;
import androidx.compose.foundation.Indication;
import androidx.compose.foundation.interaction.DragInteraction;
import androidx.compose.foundation.interaction.FocusInteraction;
import androidx.compose.foundation.interaction.HoverInteraction;
import androidx.compose.foundation.interaction.Interaction;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.graphics.Color;

public final class ComponentDefaults {
    /**
     * A single 15 ms linear tween with no delay, created once in the static block and returned by
     * both selectors for every interaction without its own spec.
     */
    private static final TweenSpec<Float> radiusSpec;

    public static final AnimationSpec<Float> enterSpec(Interaction interaction) {
        return enterSpecFor(interaction);
    }

    public static final AnimationSpec<Float> exitSpec(Interaction interaction) {
        return exitSpecFor(interaction);
    }

    /**
     * Focus and drag start get a new spec built from 45; every other interaction, hover included,
     * shares radiusSpec.
     */
    private static final AnimationSpec<Float> enterSpecFor(Interaction interaction) {
        if (interaction instanceof HoverInteraction.Enter) {
            return radiusSpec;
        } else if (interaction instanceof FocusInteraction.Focus) {
            return new TweenSpec<>(45, 0, EasingKt.getLinearEasing());
        } else {
            // Focus and drag start yield identical 45 ms linear tweens with no delay, but each
            // call allocates a new object instead of sharing one.
            return interaction instanceof DragInteraction.Start ? new TweenSpec<>(45, 0, EasingKt.getLinearEasing()) : radiusSpec;
        }
    }

    /**
     * On exit only drag start gets its own spec, built from 150; hover, focus and the rest reuse
     * radiusSpec.
     */
    private static final AnimationSpec<Float> exitSpecFor(Interaction interaction) {
        if (interaction instanceof HoverInteraction.Enter) {
            return radiusSpec;
        } else if (interaction instanceof FocusInteraction.Focus) {
            return radiusSpec;
        } else {
            // Drag start exits with a 150 ms tween, ten times the 15 ms of radiusSpec.
            return interaction instanceof DragInteraction.Start ? new TweenSpec<>(150, 0, EasingKt.getLinearEasing()) : radiusSpec;
        }
    }

    // Bits of defaults mark the arguments left to their default value: 1 bounded, 2 radius, 4 color
    public static final Indication rememberRipple(boolean bounded, float radius, long color, Composer composer, int changed, int defaults) {
        // Outer replaceable group for the whole call; it is closed by the last endReplaceableGroup
        // just before the return.
        composer.startReplaceableGroup(-1508283743);
        // Example: defaults = 5 (bits 1 and 4) forces bounded to true and the color to
        // RippleValues.unspecifiedColor(), while the passed radius is kept.
        if ((defaults & 1) != 0) {
            bounded = true;
        }

        if ((defaults & 2) != 0) {
            radius = RippleValues.unspecifiedRadius();
        }

        long colorValue;
        if ((defaults & 4) != 0) {
            colorValue = RippleValues.unspecifiedColor();
        } else {
            colorValue = color;
        }

        // Moves the caller's change bits for color into the position rememberUpdatedState reads; revisit the
        // shift if parameters are reordered.
        @SuppressWarnings("unchecked")
        State<Color> rippleColor = (State<Color>) (State<?>) SnapshotStateKt.rememberUpdatedState(RippleValues.boxColor(colorValue), composer, changed >> 6 & 0xe);
        Boolean boundedKey = bounded;
        Object radiusKey = RippleValues.boxDp(radius);
        // Inner group around the remembered indication; bounded and radius are boxed so
        // composer.changed can compare them with the previous composition.
        composer.startReplaceableGroup(-3686552);
        // Non-short-circuit | makes both changed calls run every time, so the composer records
        // both keys even when the first one already differs.
        boolean invalid = composer.changed(boundedKey) | composer.changed(radiusKey);
        Object result = composer.rememberedValue();
        if (invalid || result == Composer.Companion.getEmpty()) {
            // The color is not a key: the indication holds the State object and sees color updates
            // through it, so a color change reuses the same indication.
            RippleIndication indicationResult = new RippleIndication(bounded, radius, rippleColor);
            composer.updateRememberedValue(indicationResult);
            result = indicationResult;
        }

        composer.endReplaceableGroup();
        RippleIndication indication = (RippleIndication) result;
        composer.endReplaceableGroup();
        return indication;
    }

    static {
        radiusSpec = new TweenSpec<>(15, 0, EasingKt.getLinearEasing());
    }
}
