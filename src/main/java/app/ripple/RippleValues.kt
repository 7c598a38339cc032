/*
 * Converts Compose's colour and dp values for the Java ripple code. A colour travels as the bits
 * of Color.value in a Long and comes back through toULong without loss, so the round trip keeps
 * the exact colour.
 */
package app.ripple

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp

/**
 * Compose's colour and dp values as the Java ripple code holds them: a colour is its packed long
 * (Color.value), a dp its float. Java cannot reach the Kotlin value-class members themselves.
 */
object RippleValues {
    @JvmStatic
    fun unspecifiedColor(): Long = Color.Unspecified.value.toLong()

    @JvmStatic
    fun black(): Long = Color.Black.value.toLong()

    @JvmStatic
    fun white(): Long = Color.White.value.toLong()

    /**
     * Dp.Unspecified holds NaN, so this returns NaN.
     */
    @JvmStatic
    fun unspecifiedRadius(): Float = Dp.Unspecified.value

    /**
     * Rebuilds the colour from its bits and returns its relative luminance, 0 for black and 1 for
     * white.
     */
    @JvmStatic
    fun luminance(color: Long): Float = Color(color.toULong()).luminance()

    /** The colour as an object, for generic calls such as rememberUpdatedState. */
    @JvmStatic
    fun boxColor(color: Long): Any = Color(color.toULong())

    /** The dp as an object, for remember keys. */
    @JvmStatic
    fun boxDp(radius: Float): Any = Dp(radius)
}
