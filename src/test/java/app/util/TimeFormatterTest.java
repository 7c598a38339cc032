/*
 * Plain JUnit tests of TimeFormatter, whose output depends on the JVM's default time zone and
 * locale. setUp saves both and fixes them to Europe/Berlin and US; tearDown restores them, so
 * other tests in the same JVM keep their defaults. isExpired is checked against the current clock.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Times of day in the recent calls and conversation lists; the one-day wait of the postponed MIUI reminder. */
public class TimeFormatterTest {

    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The US locale fixes the month abbreviation, for example "Mar".
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void timesAreShownInTheDevicesZone() {
        long at = 1709629620000L; // 2024-03-05 09:07 UTC, 10:07 in Berlin
        assertEquals("10:07", TimeFormatter.format(at));
        assertEquals("10:07", TimeFormatter.getHourMinuteFormat(at));
        // The given pattern is also applied in the default zone, so it shows 10:07 rather than
        // 09:07.
        assertEquals("05 Mar, 10:07", TimeFormatter.format(at, "dd MMM, HH:mm"));
    }

    @Test
    public void reminderShowsAgainOnlyAfterADay() {
        long now = System.currentTimeMillis();
        // 0 counts as never postponed and is always expired.
        assertTrue("never postponed", TimeFormatter.isExpired(0));
        // 23 and 25 hours before now bracket the one-day wait by an hour on each side, so a slow
        // run cannot flip either result.
        assertFalse(TimeFormatter.isExpired(now - 23L * 60 * 60 * 1000));
        assertTrue(TimeFormatter.isExpired(now - 25L * 60 * 60 * 1000));
    }
}
