/*
 * Wraps java.util.regex match results in a MatchSequence chain, where each link gives its range
 * and the next match. It also adds IntRange views of whole-match and group bounds.
 */
package app.matcher

import java.util.regex.MatchResult
import java.util.regex.Matcher

/**
 * One regex match over an input: its range and the way to the next match (MatchResultSequence).
 */
interface MatchSequence {
    val range: IntRange

    fun next(): MatchSequence?
}

/** The first match at or after [from], or null when there is none. */
internal fun Matcher.findMatchCustom(from: Int, input: CharSequence): MatchSequence? {
    // find(from) resets the matcher before it searches, and it throws when from lies outside the
    // input.
    return if (!find(from)) null else MatchResultSequence(this, input)
}

/** Range of the whole match (end exclusive in the MatchResult, inclusive here). */
internal val MatchResult.range: IntRange
    get() = start() until end()

/** Range of group [index]; a group that took no part in the match gives -1 until -1. */
internal fun MatchResult.groupRange(index: Int): IntRange = start(index) until end(index)
