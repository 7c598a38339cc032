package ui.text.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

object TextStyleResolver {

    /**
     * Attributes that count as unset are replaced by these values; color and background are
     * compared against Color.Unspecified, and the sizes are tested with isUnspecified.
     */
    private val defaultFontSize: TextUnit = 14.sp
    private val defaultLetterSpacing: TextUnit = 0.sp
    private val defaultColor: Color = Color.Black
    private val defaultLineHeight: TextUnit = TextUnit.Unspecified
    private val defaultBackground: Color = Color.Transparent

    // Returns a copy of the style with every unset attribute replaced by its default.
    @JvmStatic
    fun resolveStyle(style: TextStyle, direction: LayoutDirection): TextStyle {
        return TextStyle(
            color = if (style.color == Color.Unspecified) defaultColor else style.color,
            fontSize = if (style.fontSize.isUnspecified) defaultFontSize else style.fontSize,
            fontWeight = style.fontWeight ?: FontWeight.Normal,
            fontStyle = style.fontStyle ?: FontStyle.Normal,
            fontSynthesis = style.fontSynthesis ?: FontSynthesis.All,
            fontFamily = style.fontFamily ?: FontFamily.Default,
            fontFeatureSettings = style.fontFeatureSettings ?: "",
            letterSpacing = if (style.letterSpacing.isUnspecified) defaultLetterSpacing else style.letterSpacing,
            baselineShift = style.baselineShift ?: BaselineShift.None,
            textGeometricTransform = style.textGeometricTransform ?: TextGeometricTransform(),
            localeList = style.localeList ?: LocaleList.current,
            background = if (style.background == Color.Unspecified) defaultBackground else style.background,
            textDecoration = style.textDecoration ?: TextDecoration.None,
            shadow = style.shadow ?: Shadow.None,
            textAlign = if (style.textAlign == TextAlign.Unspecified) TextAlign.Start else style.textAlign,
            textDirection = resolveTextAlign(direction, style.textDirection.takeIf { it != TextDirection.Unspecified }),
            lineHeight = if (style.lineHeight.isUnspecified) defaultLineHeight else style.lineHeight,
            textIndent = style.textIndent ?: TextIndent.None,
            platformStyle = null
        )
    }

    // Picks the value matching the layout direction when none or the content-dependent one is set.
    @JvmStatic
    fun resolveTextAlign(layoutDirection: LayoutDirection, align: TextDirection?): TextDirection {
        val companion = TextDirection
        val content = companion.Content
        // A content-dependent alignment maps to ContentOrLtr/ContentOrRtl by direction, while a
        // null alignment maps to Ltr/Rtl, so unset and content-dependent resolve differently.
        return if (align != null && align == content) {
            when (layoutDirection) {
                LayoutDirection.Ltr -> companion.ContentOrLtr
                LayoutDirection.Rtl -> companion.ContentOrRtl
            }
        } else if (align == null) {
            when (layoutDirection) {
                LayoutDirection.Ltr -> companion.Ltr
                LayoutDirection.Rtl -> companion.Rtl
            }
        } else {
            // Any other explicit alignment is returned unchanged, whatever the layout direction.
            align
        }
    }
}
