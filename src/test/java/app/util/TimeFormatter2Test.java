/*
 * Checks TimeFormatter2. format takes seconds and formatDuration takes milliseconds. Under an hour
 * the result is MM:SS with two-digit minutes; from an hour on it is H:MM:SS, so 3725 s becomes
 * 1:02:05. The millisecond form truncates: 3,725,999 ms is 3725 s, not 1:02:06.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Call durations (seconds) in the recent call details, voicemail durations (given in milliseconds). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeFormatter2Test {

    @Test
    public void durationsAreShownAsElapsedTime() {
        assertEquals("01:30", TimeFormatter2.format(90));
        assertEquals("1:02:05", TimeFormatter2.format(3725));
        assertEquals("01:30", TimeFormatter2.formatDuration(90_000));
        assertEquals("1:02:05", TimeFormatter2.formatDuration(3_725_999));
    }
}
