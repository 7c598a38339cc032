/*
 * Every path runs through normalize, then parse, which turns the country into a region code and
 * asks libphonenumber. A number that does not parse, or is not valid for that region, counts as
 * invalid and is returned unchanged by the formatters. The formatNumber, format and
 * needsFormatting variants differ only in where the country comes from and whether an area code or
 * a second country is tried.
 */
package app.util;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.zenvavan.glocomgo.App;

import java.util.Locale;

/**
 * Cleans and formats the phone numbers that the user types or that the server sends, with libphonenumber: numbers
 * are stripped of separators, checked against the account's country, and written in E.164 form ("+15551234567").
 * A country is given either as a region code ("US") or as a calling-code prefix ("+1", or the number 1).
 */
public final class PhoneNumberUtils2 {

    private PhoneNumberUtils2() {
    }

    /** Removes separators (spaces, dashes, brackets, dots), keeping digits, '+', '*' and '#'. */
    public static String normalize(String number) {
        // A null number stays null.
        return number == null ? null : PhoneNumberUtils.stripSeparators(number);
    }

    public static String normalizeNumber(String number) {
        return normalize(number);
    }

    /** Normalizes, then writes a valid number in E.164 form for the PBX's country calling code. */
    public static String normalize(String number, int countryPrefix) {
        // Code 0 gives the empty country, which parses only numbers that start with '+'; others
        // come back normalized.
        return formatNumberE164(normalize(number), formatCountryPrefix(countryPrefix));
    }

    /** The PBX country calling code as a prefix, 44 -> "+44"; "" when none is set (0). */
    public static String formatCountryPrefix(int countryPrefix) {
        return countryPrefix > 0 ? "+" + countryPrefix : "";
    }

    private static String region(String country) {
        if (country == null) {
            return null;
        }
        String c = country.trim();
        if (c.startsWith("+")) {
            c = c.substring(1);
        }
        // "+1" and "1" both become the calling code 1, which libphonenumber maps to "US", and an
        // unknown code maps to its unknown region "ZZ". Anything else is taken as a region code,
        // so " us " becomes "US".
        if (!c.isEmpty() && c.chars().allMatch(Character::isDigit)) {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(c));
        }
        return c.toUpperCase(Locale.ROOT);
    }

    private static Phonenumber.PhoneNumber parse(String number, String country) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        try {
            // With a null or unknown region only a number that starts with '+' parses; others
            // throw and give null.
            return PhoneNumberUtil.getInstance().parse(number, region(country));
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isValidNumber(String number, String country) {
        Phonenumber.PhoneNumber parsed = parse(normalize(number), country);
        return parsed != null && PhoneNumberUtil.getInstance().isValidNumber(parsed);
    }

    public static boolean isValidForRegion(String number, String country) {
        return isValidNumber(number, country);
    }

    /** True when the number is a valid number of the country, so it can be written in full. */
    public static boolean needsFormatting(String number, String country) {
        return isValidNumber(number, country);
    }

    /** The number in E.164 form when it is valid for the country; otherwise as given. */
    public static String formatNumberE164(String number, String country) {
        Phonenumber.PhoneNumber parsed = parse(normalize(number), country);
        if (parsed == null || !PhoneNumberUtil.getInstance().isValidNumber(parsed)) {
            // The number returned is the caller's original, separators included, not the
            // normalized one.
            return number;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /** In E.164 form for the account's country. */
    public static String formatNumber(String number) {
        // Reads the country code from App's profile, so that profile must be set.
        return formatNumberE164(number, App.getInstance().profile.getCountryCode());
    }

    public static String formatNumber(String number, String country) {
        return formatNumberE164(number, country);
    }

    /** Tries the country given first, then the second country given. */
    public static String formatNumber(String number, String country, String fallbackCountry) {
        String formatted = formatNumberE164(number, country);
        // An unchanged result means the first country failed. A number already in E.164 form also
        // comes back unchanged, is tried again and comes out the same, since its '+' code
        // overrides either region.
        return formatted.equals(number) ? formatNumberE164(number, fallbackCountry) : formatted;
    }

    public static String formatNumber(String number, String country, int areaCode) {
        return formatForRegion(number, country, areaCode);
    }

    public static String format(String number, String country, int areaCode) {
        return formatForRegion(number, country, areaCode);
    }

    /**
     * In E.164 form for the country; a local number (no '+', no leading 0) that is not valid alone is tried with
     * the area code in front.
     */
    public static String formatForRegion(String number, String country, int areaCode) {
        String n = normalize(number);
        if (n == null) {
            return null;
        }
        // Trace: number "5551234", area code 212, country "US". It has no '+' or leading 0 and is
        // not valid alone, so "2125551234" is tried and, if valid, kept and formatted as
        // "+12125551234".
        if (areaCode != 0 && !n.startsWith("+") && !n.startsWith("0") && !isValidNumber(n, country)) {
            String withArea = areaCode + n;
            if (isValidNumber(withArea, country)) {
                n = withArea;
            }
        }
        // When the joined number is still invalid, the number without the area code is formatted,
        // which returns it as normalized.
        return formatNumberE164(n, country);
    }
}
