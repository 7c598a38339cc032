package app.matcher

import vj.f_2

/**
 * Text of one captured group together with its range.
 */
data class MatchGroup(
    public val value: String,
    public val range: f_2
)
