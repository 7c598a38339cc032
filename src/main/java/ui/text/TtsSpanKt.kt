package ui.text

import android.text.style.TtsSpan
import androidx.compose.ui.text.TtsAnnotation
import androidx.compose.ui.text.VerbatimTtsAnnotation

/**
 * This when has no else branch, so each TtsAnnotation subtype needs its own case here.
 */
fun TtsAnnotation.toTtsSpan(): TtsSpan {
    return when (this) {
        is VerbatimTtsAnnotation -> verbatimTtsSpan()
    }
}

internal fun VerbatimTtsAnnotation.verbatimTtsSpan(): TtsSpan {
    return TtsSpan.VerbatimBuilder(verbatim)
        .build()
}
