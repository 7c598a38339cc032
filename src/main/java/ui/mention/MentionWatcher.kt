/*
 * Deletes a whole mention when an edit removes text starting inside it, such as a backspace within
 * "@Bob". beforeTextChanged records the affected mention Annotation, and afterTextChanged, which
 * runs once the edit is applied, removes the span and the rest of its text.
 */
package ui.mention

import android.text.Annotation
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher

class MentionWatcher : TextWatcher {
    private var pendingSpan: Annotation? = null

    fun setPendingSpan(span: Annotation?) {
        pendingSpan = span
    }

    override fun afterTextChanged(editable: Editable?) {
        // Remove the pending mention span together with its text
        pendingSpan?.let {
            val spanStart = editable?.getSpanStart(it)
            val spanEnd = editable?.getSpanEnd(it)

            editable?.removeSpan(it)
            pendingSpan = null

            editable?.replace(spanStart!!, spanEnd!!, "")
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        // Only removals or replacements (count > 0) are checked, and the edit must start strictly
        // inside the span, so an edit starting at the mention's first character leaves it alone.
        if (count > 0 && sequence is Spanned) {
            val spanned = sequence as Spanned
            MentionSpans.getMentionSpans(spanned, start, start + count).forEach {
                if (spanned.getSpanStart(it) < start && spanned.getSpanEnd(it) > start) {
                    // Mark a mention span to be removed if the backspace key pressed.
                    setPendingSpan(it)
                    // Only the first matching mention is recorded.
                    return
                }
            }
        }
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Do nothing here
    }
}
