/*
 * Builds the platform Typeface for a Compose text style: a base from the family, then weight and
 * italic applied in one of two ways chosen by API level.
 */
package ui.text.platform

import android.graphics.Typeface
import android.os.Build
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily

/**
 * Turns a Compose font description into an Android Typeface: the generic families map to the
 * system ones, any other family to the default one. The weight is used as is from API 28; before
 * that weights from 600 up read as bold, when synthesis allows it.
 */
class TypefaceAdapter {

    fun create(
        fontFamily: FontFamily?,
        fontWeight: FontWeight,
        fontStyle: Int,
        fontSynthesis: FontSynthesis
    ): Typeface {
        // fontStyle arrives as the raw int of FontStyle, so italic is an equality test against
        // Italic's value.
        val italic = fontStyle == FontStyle.Italic.value
        val base = when (fontFamily) {
            is GenericFontFamily -> Typeface.create(fontFamily.name, Typeface.NORMAL)
            else -> Typeface.DEFAULT
        }
        // From API 28 the exact weight and the italic flag are applied, and fontSynthesis is
        // ignored.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, fontWeight.weight, italic)
        }
        val synthesizeWeight = fontSynthesis == FontSynthesis.All || fontSynthesis == FontSynthesis.Weight
        val synthesizeStyle = fontSynthesis == FontSynthesis.All || fontSynthesis == FontSynthesis.Style
        // Example before API 28: weight 600 with FontSynthesis.Style gives no bold; weight 700
        // with FontSynthesis.Weight and italic gives BOLD, with italic dropped because style
        // synthesis is off.
        val bold = synthesizeWeight && fontWeight.weight >= FontWeight.SemiBold.weight
        val style = when {
            bold && italic && synthesizeStyle -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic && synthesizeStyle -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(base, style)
    }
}
