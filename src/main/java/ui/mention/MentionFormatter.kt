/*
 * Turns message text containing mention tokens of the form [userId:name] into styled text. Each
 * token whose userId resolves to an extension is replaced with "@" plus that extension's name, and
 * getMentionedIds lists the user ids a text mentions. Both public format methods run formatText:
 * formatPlainText attaches tappable spans that open the extension's info screen, while
 * formatWithLinks attaches a colour span plus a "mention" Annotation that MentionSpans and
 * MentionWatcher look for. Archived extensions get a deleted label after the name, plus either a
 * warning colour or no span.
 */
package ui.mention

import android.content.Context
import android.graphics.Typeface
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.chat.Extension
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity
import com.snetconnect.mobile6.R
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * extensionByUserId resolves a token's user id to an extension; a null result leaves that token
 * untouched.
 */
class MentionFormatter(
    private val context: Context,
    private val myProfile: Profile,
    private val extensionByUserId: (String) -> Extension?
) : MentionTextFormatter {

    private fun formatText(text: CharSequence?, mentionStyleOnly: Boolean): CharSequence {
        if (text == null) {
            // Avoid NPE
            return ""
        }

        // Compile the pattern
        val pattern = Pattern.compile("\\[([0-9a-zA-Z-]+):(.*?)\\]")

        // stringBuffer holds only the segment produced by the latest appendReplacement or
        // appendTail; each segment is copied onto spannableStringBuilder so spans can be set on
        // the accumulated text.
        val stringBuffer = StringBuffer()
        val spannableStringBuilder = SpannableStringBuilder()

        val regex = pattern.matcher(text)
        // Find and replace all occurrences of "[user_id:name]"
        while (regex.find() && regex.groupCount() == 2) {
            val userId = regex.group(1)
            val extension = extensionByUserId(userId)

            // When the id does not resolve, appendReplacement is not called, so the Matcher's
            // append position stays put and the raw token is carried into the next segment
            // unchanged.
            extension?.let { _ ->
                stringBuffer.setLength(0)
                val mentionText = StringBuilder().apply {
                    append("@")
                    append(extension.name)
                    if (extension.isArchived) {
                        // Append a string if the extension is deleted, to indicate it's status.
                        append(" ")
                        append(context.getString(R.string.extension_deleted))
                    }
                }

                regex.appendReplacement(stringBuffer, Matcher.quoteReplacement(mentionText.toString()))
                // Append the string buffer to the spannable string builder
                spannableStringBuilder.append(stringBuffer.toString())
                // The replacement always ends the builder, so the mention starts its own length
                // back from the end; for example, "Hi [a-1:x]" with the name Bob gives "Hi @Bob",
                // and 7 minus 4 gives a start of 3.
                val start = (spannableStringBuilder.length) - mentionText.length

                if (mentionStyleOnly) {
                    applyMentionStyle(spannableStringBuilder, start, extension)
                } else {
                    applyClickableSpan(spannableStringBuilder, start, extension)
                }
            }
        }

        // Copies the text after the last replaced token, including any unresolved tokens, so no
        // part of the input is dropped.
        stringBuffer.setLength(0)
        regex.appendTail(stringBuffer)
        spannableStringBuilder.append(stringBuffer.toString())

        return spannableStringBuilder
    }

    /**
     * Both spans run from start to the current end, covering only the mention just appended;
     * archived mentions keep their text but get no span and no Annotation.
     */
    private fun applyMentionStyle(
        spannableStringBuilder: SpannableStringBuilder,
        start: Int,
        extension: Extension
    ) {
        // Apply mention style only if the extension is not archived
        if (!extension.isArchived) {
            val mentionSpan = ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.accentColor
                )
            )
            // The Annotation keyed "mention" and holding the user id is what
            // MentionSpans.isMention matches when the text is later edited.
            spannableStringBuilder.setSpan(
                Annotation("mention", extension.userId),
                start,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(
                mentionSpan,
                start,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun applyClickableSpan(
        spannableStringBuilder: SpannableStringBuilder,
        start: Int,
        extension: Extension
    ) {
        // The span checks the profile at tap time; tapping a mention of oneself does nothing.
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Do not open ExtensionInfo for our own profile.
                if (myProfile.userId != extension.userId) {
                    val intent = ExtensionInfoActivity.createExtensionIntent(widget.context, extension)
                    widget.context.startActivity(intent)
                }
            }

            // Draws mentions in the accent colour without the default link underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(context, R.color.accentColor)
            }
        }

        // Only apply the clickable span if the extension is not archived
        if (!extension.isArchived) {
            spannableStringBuilder.setSpan(
                clickSpan,
                start,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // A mention of the current user is also shown in bold.
            if (myProfile.userId == extension.userId) {
                spannableStringBuilder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    spannableStringBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            // Archived mentions are not tappable and are shown in the warning colour.
            val warningSpan = ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.secondaryWarningColor
                )
            )
            spannableStringBuilder.setSpan(
                warningSpan,
                start,
                spannableStringBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    }

    override fun formatPlainText(text: CharSequence?): CharSequence = formatText(text, false)

    override fun formatWithLinks(text: CharSequence?): CharSequence = formatText(text, true)

    /**
     * Collects each distinct user id in order of first appearance, whether or not it resolves to
     * an extension; for example, "[a:x] [b:y] [a:z]" yields [a, b].
     */
    override fun getMentionedIds(text: CharSequence): List<String> {
        val ids = mutableListOf<String>()

        val pattern = Pattern.compile("\\[([0-9a-zA-Z-]+):(.*?)\\]")
        val regex = pattern.matcher(text)
        while (regex.find()) {
            if (regex.groupCount() == 2) {
                val userId = regex.group(1)
                userId?.let {
                    if (!ids.contains(it)) {
                        ids.add(it)
                    }
                }
            }
        }
        return ids
    }
}
