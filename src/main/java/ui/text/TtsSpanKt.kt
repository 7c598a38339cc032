package ui.text

import android.text.style.TtsSpan
import ui.text.style.TextAnnotation
import ui.text.style.TtsAnnotation

/**
 * This when has no else branch, so each TextAnnotation subtype needs its own case here.
 */
fun TextAnnotation.toTtsSpan(): TtsSpan {
    return when (this) {
        is TtsAnnotation -> verbatimTtsSpan()
    }
}

internal fun TtsAnnotation.verbatimTtsSpan(): TtsSpan {
    return TtsSpan.VerbatimBuilder(verbatim)
        .build()
}
