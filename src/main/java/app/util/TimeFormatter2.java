/*
 * Both methods hand DateUtils.formatElapsedTime a whole number of seconds.
 */
package app.util;

import android.text.format.DateUtils;

/**
 * Formats call and voicemail durations as elapsed time, "M:SS" or "H:MM:SS".
 */
public final class TimeFormatter2 {

    private TimeFormatter2() {
    }

    /** A duration in seconds. */
    public static String format(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /** A duration in milliseconds. */
    public static String formatDuration(long millis) {
        // Integer division truncates: 59,999 ms is formatted as 59 seconds, and anything under
        // 1,000 ms as zero.
        return DateUtils.formatElapsedTime(millis / 1000);
    }
}
