/*
 * Tests static AppUtils helpers under Robolectric. The caller's display number and name come from
 * a SIP address, resolved against the App's profile (tenant code, extension, voicemail command)
 * and the extensionsByNumber map that the first test fills. The file also covers the e-mail check,
 * the password check that returns violation codes, and minute and second formatting of recording
 * times.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.Extension;

/**
 * The caller's number and name on the call screens (from the SIP address the call comes with), the sign-in and
 * new-password form checks, and the recording timers of voice messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** As signed in to the stand-in server: tenant code "100", extensions 1001-1004. */
    @Test
    public void callerIsShownByNumberAndNameFromTheSipAddress() {
        Profile profile = App.getInstance().profile;
        // These profile values are what toDisplayNumber and getCallerInfo resolve numbers against:
        // the tenant prefix and the voicemail command.
        profile.setTenantCode("100").setExtension("1001").setCmdVoicemail("*97");
        Extension bob = new Extension();
        bob.setExtension("1002");
        bob.setName("Bob Example");
        App.getInstance().extensionsByNumber.put("1002", bob);

        assertEquals("1002", AppUtils.toDisplayNumber("<sip:1002@127.0.0.1>"));
        // "1001002" is tenant code "100" followed by extension "1002", so only the extension is
        // shown.
        assertEquals("tenant code + extension", "1002", AppUtils.toDisplayNumber("sip:1001002@127.0.0.1"));
        // The number also begins with "100", but it is kept whole rather than cut down to
        // "55501234".
        assertEquals("external number kept whole", "10055501234", AppUtils.toDisplayNumber("sip:10055501234@127.0.0.1"));
        // A bare number with no sip: address gives an empty string.
        assertEquals("", AppUtils.toDisplayNumber("1002"));

        assertEquals("Bob Example", AppUtils.getCallerInfo("sip:1002@127.0.0.1").getName());
        assertEquals("Bob Example", AppUtils.getCallerInfo("sip:1001002@127.0.0.1").getName());
        // A quoted display name in the address wins over the extension lookup.
        assertEquals("Front Desk", AppUtils.getCallerInfo("\"Front Desk\" <sip:1002@127.0.0.1>").getName());
        // "*97" matches the profile's voicemail command, so the caller is shown as Voicemail.
        assertEquals("Voicemail", AppUtils.getCallerInfo("sip:*97@127.0.0.1").getName());
    }

    @Test
    public void accountFormsAcceptOnlyAnEmailAndAStrongPassword() {
        assertTrue(AppUtils.isValidEmail("alice@example.com"));
        assertFalse(AppUtils.isValidEmail("alice@"));
        assertFalse(AppUtils.isValidEmail(null));
        // codes: 1 short, 2 no upper case, 3 no lower case, 4 no digit, 5 no symbol, 6 a character not allowed
        assertEquals(List.of(), AppUtils.getPasswordViolations("Abcdef1!"));
        // "abc" has lower-case letters, so code 3 is absent; it is short and lacks an upper-case
        // letter, a digit and a symbol.
        assertEquals(List.of(1, 2, 4, 5), AppUtils.getPasswordViolations("abc"));
        // Nine characters, so it is not short; it has no lower-case letter and no symbol, and the
        // space is rejected as not allowed.
        assertEquals(List.of(3, 5, 6), AppUtils.getPasswordViolations("ABCDEF12 "));
    }

    @Test
    public void recordingTimesAreMinutesAndSeconds() {
        assertEquals("02:05", AppUtils.formatMinutesSeconds(125));
        // Minutes are not carried into hours: 3725 s is 62 min 5 s.
        assertEquals("62:05", AppUtils.formatMinutesSeconds(3725));
        // formatDuration takes milliseconds; 3,725,999 ms is truncated to 3725 s, not rounded up
        // to 06.
        assertEquals("62:05", AppUtils.formatDuration(3_725_999));
    }
}
