/*
 * Picks out the Annotation spans keyed "mention", which are the markers MentionFormatter attaches
 * to styled mentions.
 */
package ui.mention

import android.text.Annotation
import android.text.Spanned

class MentionSpans {
    companion object {
        fun getMentionSpans(spanned: Spanned, start: Int, end: Int): List<Annotation> {
            // Annotations that only partly overlap start..end are returned too, so a mention cut
            // by an edit is still found.
            val spans = spanned.getSpans(start, end, Annotation::class.java)
            val mentionSpans = mutableListOf<Annotation>()

            spans.forEach { span ->
                if (isMention(span)) {
                    mentionSpans.add(span)
                }
            }
            return mentionSpans.toList()
        }

        fun isMention(annotation: Annotation): Boolean {
            return "mention" == annotation.key
        }

    }
}
