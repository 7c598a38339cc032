/*
 * Copies a Compose locale list onto a TextPaint as a platform LocaleList; callers must check for
 * API 24 first, and an empty list gives an empty one.
 */
package ui.text

import android.os.LocaleList
import android.text.TextPaint
import androidx.annotation.RequiresApi

/**
 * From API 24 a paint holds a list of locales; Compose's list is handed over in its order.
 */
@RequiresApi(24)
internal object TextPaintApi24 {
    fun setTextLocales(paint: TextPaint, localeList: androidx.compose.ui.text.intl.LocaleList) {
        paint.textLocales = LocaleList(*localeList.map { it.platformLocale }.toTypedArray())
    }
}
