/*
 * Wraps TextPaint with setters that take Compose types and convert each to its platform form; the
 * density is fixed at construction.
 */
package ui.text.platform

import android.text.TextPaint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration

/**
 * A TextPaint that takes Compose's text colour, shadow and decoration (the paint applyStyle fills).
 * An unspecified colour, a null shadow or a null decoration leaves the paint as it is.
 */
class TypefacePaint(flags: Int, density: Float) : TextPaint(flags) {

    init {
        this.density = density
    }

    fun setColor(color: Color) {
        if (color.isSpecified) {
            this.color = color.toArgb()
        }
    }

    fun setShadow(shadow: Shadow?) {
        if (shadow == null) return
        // Shadow.None clears a layer set earlier; any other shadow replaces it with its own blur,
        // offset and ARGB colour.
        if (shadow == Shadow.None) {
            clearShadowLayer()
        } else {
            setShadowLayer(shadow.blurRadius, shadow.offset.x, shadow.offset.y, shadow.color.toArgb())
        }
    }

    fun setTextDecoration(textDecoration: TextDecoration?) {
        if (textDecoration == null) return
        // Both flags are always rewritten, so TextDecoration.None clears underline and
        // strike-through, and a combined decoration sets both.
        isUnderlineText = textDecoration.contains(TextDecoration.Underline)
        isStrikeThruText = textDecoration.contains(TextDecoration.LineThrough)
    }
}
