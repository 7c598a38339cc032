/*
 * Turns epoch-millisecond timestamps into time-of-day text and checks a one-day expiry. The
 * fixed-pattern overloads all end in format(long, String), which builds a new SimpleDateFormat in
 * the default locale and time zone on every call, so no formatter instance is shared between
 * calls. The Context overload follows the device's 12- or 24-hour setting instead.
 */
package app.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps in milliseconds for the lists (time of day, the lists group rows by day) and checks whether a
 * stored time has passed its waiting period.
 */
public final class TimeFormatter {

    /** How long a postponed reminder waits: one day. */
    private static final long EXPIRY_MILLIS = 24L * 60 * 60 * 1000;

    private TimeFormatter() {
    }

    /** "HH:mm" in the device's time zone. */
    public static String format(long timestamp) {
        return format(timestamp, "HH:mm");
    }

    /** The time of day in the device's 12- or 24-hour format. */
    public static String format(long timestamp, Context context) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
    }

    public static String format(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    public static String getHourMinuteFormat(long timestamp) {
        return format(timestamp, "HH:mm");
    }

    /** True once a day has passed since the given time (always for 0, never stored). */
    public static boolean isExpired(long timestamp) {
        // The test is strict: exactly 86,400,000 ms elapsed is not yet expired, and a timestamp in
        // the future gives a negative difference and so false.
        return System.currentTimeMillis() - timestamp > EXPIRY_MILLIS;
    }
}
