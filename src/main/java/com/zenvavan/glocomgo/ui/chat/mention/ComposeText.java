package com.zenvavan.glocomgo.ui.chat.mention;

import android.content.Context;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import android.text.style.ForegroundColorSpan;

import com.snetconnect.mobile6.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ui.mention.MentionSpans;
import ui.mention.MentionWatcher;

/**
 * The chat input. A mention shows as "@name" carrying an Annotation("mention", userId), as
 * MentionFormatter writes it; getMentionText gives the text with each mention back in the
 * "[userId:name]" form the server and the formatter use. While the word at the cursor starts with
 * "@", its rest is reported as the mention query; otherwise the query is null.
 */
public class ComposeText extends AppCompatEditText {

    public interface MentionQueryChangedListener {
        void onQueryChanged(String query);
    }

    private MentionQueryChangedListener mentionQueryChangedListener;
    private String lastQuery;

    public ComposeText(Context context) {
        super(context);
        init();
    }

    public ComposeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComposeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new MentionWatcher());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reportMentionQuery();
            }
        });
    }

    public void setMentionQueryChangedListener(MentionQueryChangedListener listener) {
        this.mentionQueryChangedListener = listener;
    }

    /**
     * The "@word" at the cursor, without the "@", or null when the cursor is not in one or is
     * inside a mention already made.
     */
    private String currentQuery() {
        Editable text = getText();
        int cursor = getSelectionEnd();
        if (text == null || cursor < 0) return null;
        if (!MentionSpans.Companion.getMentionSpans(text, cursor, cursor).isEmpty()) return null;
        int at = cursor - 1;
        while (at >= 0 && !Character.isWhitespace(text.charAt(at)) && text.charAt(at) != '@') at--;
        if (at < 0 || text.charAt(at) != '@') return null;
        if (at > 0 && !Character.isWhitespace(text.charAt(at - 1))) return null;
        return text.subSequence(at + 1, cursor).toString();
    }

    private void reportMentionQuery() {
        String query = currentQuery();
        if (query == null ? lastQuery == null : query.equals(lastQuery)) return;
        lastQuery = query;
        if (mentionQueryChangedListener != null) {
            mentionQueryChangedListener.onQueryChanged(query);
        }
    }

    /**
     * Replaces the "@query" at the cursor (or inserts at the cursor) with "@name " marked as a
     * mention of userId.
     */
    public void insertMention(String name, String userId) {
        Editable text = getText();
        if (text == null) return;
        int cursor = Math.max(getSelectionEnd(), 0);
        String query = currentQuery();
        int start = query != null ? cursor - query.length() - 1 : cursor;
        String mention = "@" + name;
        text.replace(start, cursor, mention + " ");
        text.setSpan(new Annotation("mention", userId), start, start + mention.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.accentColor)),
                start, start + mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(start + mention.length() + 1, text.length()));
    }

    public boolean hasMentions() {
        Editable text = getText();
        return text != null && !MentionSpans.Companion.getMentionSpans(text, 0, text.length()).isEmpty();
    }

    /**
     * The text with every mention written as "[userId:name]".
     */
    public Editable getMentionText() {
        Editable text = getText();
        if (text == null) return null;
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        List<Annotation> spans = MentionSpans.Companion.getMentionSpans(out, 0, out.length());
        Annotation[] sorted = spans.toArray(new Annotation[0]);
        // Replaced from the end, so earlier offsets stay valid.
        Arrays.sort(sorted, Comparator.comparingInt((Annotation a) -> out.getSpanStart(a)).reversed());
        for (Annotation span : sorted) {
            int start = out.getSpanStart(span);
            int end = out.getSpanEnd(span);
            if (start < 0 || end <= start) continue;
            String shown = out.subSequence(start, end).toString();
            String name = shown.startsWith("@") ? shown.substring(1) : shown;
            out.removeSpan(span);
            out.replace(start, end, "[" + span.getValue() + ":" + name + "]");
        }
        return out;
    }
}
