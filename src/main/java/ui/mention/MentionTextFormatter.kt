/*
 * Declares two renderings of the mention markup, one clickable and one only coloured, both
 * accepting null text, and an id extraction that needs non-null text.
 */
package ui.mention

/**
 * Turns the "[user_id:name]" mentions of a message text into "@name" spans, and lists the ids
 * mentioned.
 */
interface MentionTextFormatter {

    /** Mentions become clickable spans that open the extension. */
    fun formatPlainText(text: CharSequence?): CharSequence

    /** Mentions get the mention colour and a "mention" annotation, with no click. */
    fun formatWithLinks(text: CharSequence?): CharSequence

    fun getMentionedIds(text: CharSequence): List<String>
}
