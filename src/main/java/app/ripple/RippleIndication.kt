package app.ripple

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.material.ripple
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.unit.Dp

/**
 * The indication rememberRipple hands out: material's ripple, bounded or not, with the radius in
 * dp (NaN for the default size) and its colour read from the remembered colour state at draw time.
 */
class RippleIndication(
    bounded: Boolean,
    radius: Float,
    color: State<Color>
) : IndicationNodeFactory by ripple(ColorProducer { color.value }, bounded, Dp(radius))
