/*
 * Unit tests of SmsMessageCount that need no Android runtime. Each case builds a fresh counter
 * through count(), feeds one string through countText, and reads the number of messages, the
 * remaining characters, the per-part length, the length in units and the limit check.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SMS length as the SMS screen counts it: GSM 7-bit (160, then 153 a part), its extension table, UCS-2 (70, then 67). */
public class SmsMessageCountTest {

    private static SmsMessageCount count(String text) {
        SmsMessageCount count = new SmsMessageCount();
        count.countText(text);
        return count;
    }

    private static String repeat(String s, int n) {
        // n NUL characters, each replaced by s, give s repeated n times without relying on
        // String.repeat, which is missing before Java 11.
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void gsmTextSplitsAfter160Into153CharParts() {
        SmsMessageCount one = count(repeat("a", 160));
        assertEquals(1, one.getNumberOfMessages());
        assertEquals(0, one.getRemainingChars());
        SmsMessageCount two = count(repeat("a", 161));
        assertEquals(2, two.getNumberOfMessages());
        assertEquals(153, two.getMaxLength());
        // 161 characters split into two 153-unit parts, giving 306 units of room, so 306 − 161 =
        // 145 remain.
        assertEquals(306 - 161, two.getRemainingChars());
        // This 17-character text of accented letters and symbols still counts as a single message.
        assertEquals(1, count("Grüße, ça va? @£$").getNumberOfMessages());
        SmsMessageCount empty = count("");
        assertEquals(0, empty.getNumberOfMessages());
        // Empty text counts as zero messages with the full 160 still available.
        assertEquals(160, empty.getRemainingChars());
        assertTrue(count(repeat("a", 612)).isWithinLimit());
        // 612 = 4 × 153 is accepted and 613 is not, so the limit is four 153-unit parts.
        assertFalse(count(repeat("a", 613)).isWithinLimit());
    }

    @Test
    public void extensionTableCharactersTakeTwoUnits() {
        assertEquals(1, count(repeat("{", 80)).getNumberOfMessages());
        // Each '[' counts as two units: 81 of them make 162 units, which is over 160, so two
        // messages, while 80 '{' fill exactly 160.
        assertEquals(162, count(repeat("[", 81)).getLength());
        assertEquals(2, count(repeat("[", 81)).getNumberOfMessages());
        // '€' is also counted at two units, so 81 of them need two messages.
        assertEquals(2, count(repeat("€", 81)).getNumberOfMessages());
    }

    @Test
    public void anyCharacterOutsideGsmMakesTheTextUcs2() {
        assertEquals(1, count(repeat("ж", 70)).getNumberOfMessages());
        // The emoji is a surrogate pair, so the text is 72 UTF-16 characters; that is over 70, so
        // it splits into 67-character parts, giving two messages.
        SmsMessageCount two = count(repeat("a", 70) + "😀");
        assertEquals(67, two.getMaxLength());
        assertEquals(2, two.getNumberOfMessages());
    }
}
