/*
 * Splits a Compose TextStyle in two. applyStyle writes what the platform paint can carry onto the
 * TypefacePaint, and returns a new TextStyle holding only sp letter spacing, background and
 * baseline shift for the layout level. hasTypefaceInfo decides whether a typeface is built at all,
 * and createTypeface fills missing attributes with defaults before calling the TypefaceAdapter. Em
 * font size and the geometric transform build on the paint's current values, so the paint's prior
 * state affects the outcome.
 */
package ui.text

import android.graphics.Typeface
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import ui.text.platform.TypefaceAdapter
import ui.text.platform.TypefacePaint

/**
 * Function to apply Spannable styles to paint and return rest of the style to be applied on
 * Layout level
 */
internal fun applyStyle(
    paint: TypefacePaint,
    style: TextStyle,
    typefaceAdapter: TypefaceAdapter,
    density: Density
): TextStyle {
    // Em scales the existing size, for example a 14px paint with 1.5em gives 21px; any other unit
    // leaves the size untouched.
    if (style.fontSize.type == TextUnitType.Sp) {
        paint.textSize = with(density) { style.fontSize.toPx() }
    } else if (style.fontSize.type == TextUnitType.Em) {
        paint.textSize = paint.textSize * style.fontSize.value
    }

    if (hasTypefaceInfo(style)) {
        paint.typeface = createTypeface(
            style,
            typefaceAdapter
        )
    }

    val localeList = style.localeList
    // A null or empty list leaves the paint's locale alone; API 24 and later take the whole list,
    // older versions only the first entry.
    if (localeList != null && localeList != LocaleList.Empty) {
        if (Build.VERSION.SDK_INT >= 24) {
            TextPaintApi24.setTextLocales(paint, localeList)
        } else {
            paint.textLocale = if (localeList.isNotEmpty()) {
                localeList[0].platformLocale
            } else {
                Locale.current.platformLocale
            }
        }
    }

    when (style.letterSpacing.type) {
        TextUnitType.Em -> paint.letterSpacing = style.letterSpacing.value
        TextUnitType.Sp -> {
            // Sp letter spacing is not applied to the paint; it is returned with the remaining style
        }
    }

    style.fontFeatureSettings?.let {
        if (it != "") paint.fontFeatureSettings = it
    }
    // The default transform is skipped; scale multiplies and skew adds, so scaleX 2 with 0.5 gives
    // 1.
    style.textGeometricTransform?.let {
        if (it != TextGeometricTransform()) {
            paint.textScaleX = paint.textScaleX * it.scaleX
            paint.textSkewX = paint.textSkewX + it.skewX
        }
    }

    paint.setColor(style.color)
    paint.setShadow(style.shadow)
    paint.setTextDecoration(style.textDecoration)
    // Zero sp spacing and a transparent background become Unspecified, and a None baseline shift
    // becomes null.
    return TextStyle(
        letterSpacing = if (style.letterSpacing.type == TextUnitType.Sp &&
            style.letterSpacing.value != 0f
        ) {
            style.letterSpacing
        } else TextUnit.Unspecified,
        background = if (style.background == Color.Transparent) {
            Color.Unspecified
        } else {
            style.background
        },
        baselineShift = if (style.baselineShift?.multiplier == BaselineShift.None.multiplier) {
            null
        } else {
            style.baselineShift
        }
    )
}

internal fun hasTypefaceInfo(style: TextStyle): Boolean {
    return (
        style.fontFamily != null ||

            style.fontStyle != null ||

            style.fontWeight != null
        )
}

/**
 * Missing weight and style default to Normal and synthesis to All; fontFamily is passed even when
 * null.
 */
private fun createTypeface(style: TextStyle, typefaceAdapter: TypefaceAdapter): Typeface {
    return typefaceAdapter.create(
        style.fontFamily,
        style.fontWeight ?: FontWeight.Normal,
        style.fontStyle?.value ?: FontStyle.Normal.value,
        style.fontSynthesis ?: FontSynthesis.All
    )
}
