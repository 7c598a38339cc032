/*
 * Pairs the text of one captured regex group with the index range it covers in the input.
 */
package app.matcher


data class MatchGroup(
    public val value: String,
    public val range: IntRange
)
