/*
 * Checks TimeUtils with the default time zone pinned to America/New_York, so that the local and
 * UTC results differ by a known offset on any machine. setUp saves the default zone and tearDown
 * restores it, so later tests in the same JVM are not affected.
 */
package com.zenvavan.glocomgo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Meeting times: the schedule screen's start (local and UTC) and duration, the meeting notification's time parsed
 * from the server's UTC text (Robolectric: a text that does not parse is logged through android.util.Log).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeUtilsTest {

    private final TimeUtils timeUtils = new TimeUtils();
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // On 5 March New York is on standard time, UTC−5, which sets every expected value below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void scheduledStartIsWrittenLocallyAndInUtc() {
        Calendar start = Calendar.getInstance();
        start.clear();
        // clear() zeroes the milliseconds and all other fields before set, so the expected text is
        // exact.
        start.set(2024, Calendar.MARCH, 5, 9, 7, 0); // 09:07 in New York, 14:07 UTC
        assertEquals("2024-03-05 09:07:00", timeUtils.formatCalendar(start));
        assertEquals("2024-03-05 14:07:00", timeUtils.formatCalendarUtc(start));
    }

    @Test
    public void durationInMinutesIsShownInHoursAndMinutes() {
        // 125 minutes is 2 × 60 + 5, so the result shows hours and minutes.
        assertEquals("2 h 5 m", timeUtils.formatDuration(125));
        // Under an hour, the hours part is left out.
        assertEquals("45 m", timeUtils.formatDuration(45));
    }

    @Test
    public void notificationTimeIsTheServersUtcTimeInTheLocalZone() {
        // 14:07 UTC is read as a UTC time, and formatHours and formatMinutes show it in New York
        // as 09 and 07, with leading zeros.
        Date date = timeUtils.parseDate("2024-03-05 14:07:00", "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
        assertEquals("09", timeUtils.formatHours(date));
        assertEquals("07", timeUtils.formatMinutes(date));
        // Text that does not parse gives null instead of an exception.
        assertNull(timeUtils.parseDate("tomorrow", "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC")));
    }
}
