/*
 * Creates a SegmentIterator spanning the entire text for the locale and keeps no reference to it.
 */
package text.segment

import java.util.Locale

class TextSegmenter(locale: Locale, text: CharSequence) {

    init {
        SegmentIterator(text, 0, text.length, locale)
    }
}
