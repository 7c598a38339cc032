/*
 * Tests PhoneNumberUtils2 under Robolectric. normalize strips separators but keeps + * #.
 * Validation and E.164 formatting take the country either as a "+1" style prefix or as a region
 * code. Format leaves feature codes and extensions alone, and the per-region form adds a missing
 * area code. The expected strings fix the exact output that dialling and SMS entry depend on.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The number rules that dialling, transfer, SMS number entry and the callback request rest on (Robolectric: the
 * separators are stripped by android.telephony.PhoneNumberUtils).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberUtils2Test {

    @Test
    public void normalizeDropsSeparatorsButKeepsDialCharacters() {
        // Spaces, parentheses and dashes are removed; the leading + is kept.
        assertEquals("+12025550123", PhoneNumberUtils2.normalize("+1 (202) 555-0123"));
        assertEquals("*97#", PhoneNumberUtils2.normalize("*97#"));
        // Null input gives null instead of throwing.
        assertNull(PhoneNumberUtils2.normalize(null));
    }

    /** SmsNumberEntry: the PBX prefix ("+1") is the country; a valid number opens the SMS screen in E.164. */
    @Test
    public void smsNumberIsCheckedAndWrittenWithThePbxCountryPrefix() {
        assertEquals("+1", PhoneNumberUtils2.formatCountryPrefix(1));
        // Country code 0 gives an empty prefix, meaning no country is set.
        assertEquals("", PhoneNumberUtils2.formatCountryPrefix(0));
        assertTrue(PhoneNumberUtils2.isValidNumber("2025550123", "+1"));
        // Five digits are too short to be a valid "+1" number.
        assertFalse(PhoneNumberUtils2.isValidNumber("12345", "+1"));
        // A valid national number gets the prefix in front: "+1" followed by the ten digits.
        assertEquals("+12025550123", PhoneNumberUtils2.formatNumberE164("2025550123", "+1"));
        // another country's number in full form stays that country's
        assertEquals("+442079460958", PhoneNumberUtils2.formatNumberE164("+44 20 7946 0958", "+1"));
        // an invalid number is handed back as typed (the dialog asks for a correction)
        assertEquals("12345", PhoneNumberUtils2.formatNumberE164("12345", "+1"));
        // settings' callback numbers: with the PBX prefix in E.164; with none set, only normalized
        assertEquals("+12025550123", PhoneNumberUtils2.normalize("202-555-0123", 1));
        // With country code 0 only the separators are dropped, and no prefix is added.
        assertEquals("2025550123", PhoneNumberUtils2.normalize("202-555-0123", 0));
    }

    /** Calls and transfer: a region code ("GB") as the country, the national trunk 0 dropped. */
    @Test
    public void dialledNumberIsFormattedForTheRegion() {
        assertTrue(PhoneNumberUtils2.isValidNumber("020 7946 0958", "GB"));
        // The trunk 0 is dropped and +44 added: 020 7946 0958 becomes +44 20 7946 0958.
        assertEquals("+442079460958", PhoneNumberUtils2.formatNumber("020 7946 0958", "GB", 44));
        // feature codes and extensions stay as dialled
        assertEquals("*97", PhoneNumberUtils2.format("*97", "US", 1));
        // Too short to be a national number, so 1002 is left as dialled.
        assertEquals("1002", PhoneNumberUtils2.format("1002", "US", 1));
        // a local number that is valid only with the area code in front gets it
        assertEquals("+12025550123", PhoneNumberUtils2.formatForRegion("555-0123", "US", 202));
    }
}
