/*
 * Decodes HTML character references in one regex pass: numeric ones become their code point, named
 * ones come from a lazily built table, and any that cannot be resolved are copied unchanged.
 */
package util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message text as the server sends it (HTML-escaped: "&amp;lt;", "&amp;#39;", ...) into the text shown. The
 * entity table is built by {@link #init()}, which App calls first of all; {@link #format} builds it when needed.
 */
public final class AccountMode {

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    /**
     * volatile together with the synchronized init means a reader sees either null or the complete
     * map, which is never changed after it is published.
     */
    private static volatile Map<String, String> entities;

    private AccountMode() {
    }

    public static synchronized void init() {
        if (entities != null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("amp", "&");
        map.put("lt", "<");
        map.put("gt", ">");
        map.put("quot", "\"");
        map.put("apos", "'");
        map.put("nbsp", "\u00a0");
        entities = map;
    }

    /** The text with its HTML entities replaced by the characters they stand for; unknown ones stay. */
    public static CharSequence format(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (entities == null) {
            init();
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer(text.length());
        // The pass runs once from left to right and decoded text is not scanned again, so
        // "&amp;lt;" becomes "&lt;", not "<".
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                replacement = codePoint(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                replacement = codePoint(name.substring(1), 10);
            } else {
                replacement = entities.get(name);
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference; an
            // unresolved match is put back exactly as written.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String codePoint(String digits, int radix) {
        try {
            int cp = Integer.parseInt(digits, radix);
            // Values past the int range or above the Unicode maximum give null, so the reference
            // stays in the text; "&#x41;" gives "A".
            return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
