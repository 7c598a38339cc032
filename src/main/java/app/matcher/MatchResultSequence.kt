/*
 * Wraps a java.util.regex.Matcher positioned on a current match and steps to later matches of the
 * same pattern in the same input. next works out where the following search begins, starts a fresh
 * matcher from the pattern there, and returns null once that point passes the input's end.
 */
package app.matcher

import java.util.regex.MatchResult
import java.util.regex.Matcher

internal class MatchResultSequence(private val matcher: Matcher, private val input: CharSequence) : MatchSequence {

    private val matchResult: MatchResult get() = matcher

    override val range : IntRange
        get() = matchResult.range

    override fun next(): MatchSequence? {
        // An empty match moves the search on by one position
        val start = matchResult.end() + (if (matchResult.end() == matchResult.start()) 1 else 0)
        // A match spanning 2 until 5 restarts at 5, and an empty match at 3 restarts at 4. A start
        // equal to input.length is still searched, so an empty match at the very end can be found.
        if (start <= input.length)
            return matcher.pattern().matcher(input).findMatchCustom(start, input)
        else
            return null
    }

    // Groups of the current match; index 0 is the whole match
    private val groups = object : AbstractCollection<MatchGroup?>() {

        override val size: Int get() = matchResult.groupCount() + 1

        override fun isEmpty(): Boolean = false

        override fun iterator(): Iterator<MatchGroup?> = indices.asSequence().map { groupAt(it) }.iterator()

        // A negative range start yields null instead of a group.
        fun groupAt(index: Int): MatchGroup? {
            val range = matchResult.groupRange(index)
            if (range.first < 0) return null

            val groupValue = matchResult.group(index)
            return MatchGroup(groupValue, range)
        }
    }
}
