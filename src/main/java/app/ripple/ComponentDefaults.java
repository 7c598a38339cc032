package app.ripple;

import androidx.compose.runtime.Composer;

import l1.n1_2;
import l1.v1_2;

import u0.a0_2;
import u0.u0_2;

public final class ComponentDefaults {
    private static final u0_2<Float> radiusSpec;

    public static final u0.i_2 enterSpec(x0.j_2 interaction) {
        return enterSpecFor(interaction);
    }

    public static final u0.i_2 exitSpec(x0.j_2 interaction) {
        return exitSpecFor(interaction);
    }

    /**
     * x0.d_2 and x0.b_2 get a new spec built from 45; every other interaction, x0.g_2 included,
     * shares radiusSpec.
     */
    private static final u0.i_2<Float> enterSpecFor(x0.j_2 interaction) {
        if (interaction instanceof x0.g_2) {
            return radiusSpec;
        } else if (interaction instanceof x0.d_2) {
            return new u0_2<>(45, 0, a0_2.b(), 2, null);
        } else {
            return interaction instanceof x0.b_2 ? new u0_2<>(45, 0, a0_2.b(), 2, null) : radiusSpec;
        }
    }

    /**
     * On exit only x0.b_2 gets its own spec, built from 150; x0.g_2, x0.d_2 and the rest reuse
     * radiusSpec.
     */
    private static final u0.i_2<Float> exitSpecFor(x0.j_2 interaction) {
        if (interaction instanceof x0.g_2) {
            return radiusSpec;
        } else if (interaction instanceof x0.d_2) {
            return radiusSpec;
        } else {
            return interaction instanceof x0.b_2 ? new u0_2<>(150, 0, a0_2.b(), 2, null) : radiusSpec;
        }
    }

    // Bits of defaults mark the arguments left to their default value: 1 bounded, 2 radius, 4 color
    public static final v0.l_2 rememberRipple(boolean bounded, float radius, long color, Composer composer, int changed, int defaults) {
        // Two groups open here and two close below; keep them balanced on every path.
        composer.startReplaceableGroup(-1508283743);
        if ((defaults & 1) != 0) {
            bounded = true;
        }

        if ((defaults & 2) != 0) {
            radius = i3.g_2.x.b();
        }

        long colorValue;
        if ((defaults & 4) != 0) {
            colorValue = c2.a0_2.b.e();
        } else {
            colorValue = color;
        }

        // Moves the caller's change bits for color into the position n1_2.l reads; revisit the
        // shift if parameters are reordered.
        v1_2 rippleColor = n1_2.l(c2.a0_2.g(colorValue), composer, changed >> 6 & 0xe);
        Boolean boundedKey = bounded;
        i3.g_2 radiusKey = i3.g_2.h(radius);
        composer.startReplaceableGroup(-3686552);
        // The | (not ||) makes both changed() calls run every time, keeping the composer's slots
        // in order. Color is not a key: a color change alone keeps the remembered indication.
        boolean invalid = composer.changed(boundedKey) | composer.changed(radiusKey);
        Object result = composer.rememberedValue();
        // Empty means nothing was remembered yet, as on first composition.
        if (invalid || result == Composer.Companion.getEmpty()) {
            RippleIndication indicationResult = new RippleIndication(bounded, radius, rippleColor, null);
            composer.updateRememberedValue(indicationResult);
            result = indicationResult;
        }

        composer.endReplaceableGroup();
        RippleIndication indication = (RippleIndication) result;
        composer.endReplaceableGroup();
        return indication;
    }

    static {
        radiusSpec = new u0_2<>(15, 0, a0_2.b(), 2, null);
    }
}
