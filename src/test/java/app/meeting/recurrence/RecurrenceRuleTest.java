/*
 * Checks RecurrenceRule in both directions. A rule built from its observable fields must give the
 * right RRULE from toRRule, a rule read from a MeetingItem's recurrence text must give the same
 * string back, and describe must render the right sentence. Two helpers build the inputs: a
 * MeetingItem in which only the rrule and end fields vary, and a rule of repeat type 2 with a
 * unit, an interval and an end.
 */
package app.meeting.recurrence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Pair;

/** Recurrence rules: the RRULE sent with a meeting, the rule read back from a meeting, and the rule's text. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest {

    private static MeetingItem meeting(String rrule, String end) {
        return new MeetingItem("m1", "6001", "Standup", 0, 30, "2030-03-04 09:00:00", "1001", 1, null, null,
                rrule, null, false, end, end);
    }

    /**
     * Repeat type 2 is the custom choice where unit, interval and end apply; units 0, 1 and 2 come
     * out as DAILY, WEEKLY and MONTHLY in the strings below.
     */
    private static RecurrenceRule custom(int unit, int every, RecurrenceSetting end) {
        RecurrenceRule rule = new RecurrenceRule();
        rule.getRepeatType().setValue(2);
        rule.getRepeatUnit().setValue(unit);
        rule.getRepeatEvery().setValue(every);
        rule.getEnd().setValue(end);
        return rule;
    }

    @Test
    public void rruleForEachRepeatChoice() {
        RecurrenceRule never = new RecurrenceRule();
        // A new rule never repeats and gives an empty string.
        assertEquals("", never.toRRule());

        RecurrenceRule daily = new RecurrenceRule();
        daily.getRepeatType().setValue(1);
        daily.getRepeatEvery().setValue(5);
        // Repeat type 1 is the plain daily choice: the repeatEvery of 5 is ignored and INTERVAL
        // comes out as 1.
        assertEquals("FREQ=DAILY;INTERVAL=1", daily.toRRule());

        RecurrenceRule weekly = custom(1, 2, new RecurrenceSetting(EndType.COUNT, 5L));
        weekly.getWeekdays().setValue(new boolean[]{true, false, true, false, false, false, true});
        // Weekdays are indexed from Monday, so true at 0, 2 and 6 gives MO,WE,SU; COUNT is written
        // before BYDAY.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;COUNT=5;BYDAY=MO,WE,SU", weekly.toRRule());

        RecurrenceRule monthDay = custom(2, 1, new RecurrenceSetting(EndType.DATE, 1_900_000_000_000L));
        monthDay.getMonthlyPattern().setValue(15);
        // An end by date adds nothing to the string, and an Integer monthly pattern becomes
        // BYMONTHDAY.
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15", monthDay.toRRule());

        RecurrenceRule nthWeekday = custom(2, 3, new RecurrenceSetting());
        nthWeekday.getMonthlyPattern().setValue(new Pair<>(2, "TU"));
        // A Pair pattern of an ordinal and a weekday becomes BYDAY with the ordinal prefixed, so 2
        // and TU give 2TU.
        assertEquals("FREQ=MONTHLY;INTERVAL=3;BYDAY=2TU", nthWeekday.toRRule());

        // A default RecurrenceSetting adds no end part at all.
        assertEquals("FREQ=DAILY;INTERVAL=4", custom(0, 4, new RecurrenceSetting()).toRRule());
    }

    @Test
    public void ruleReadFromAMeetingGivesTheSameRruleBack() {
        for (String rrule : new String[]{"FREQ=WEEKLY;INTERVAL=2;COUNT=5;BYDAY=MO,WE", "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15",
                "FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR", "FREQ=DAILY;INTERVAL=3;COUNT=4"}) {
            // Each string parses into fields that serialise back to the same text, including a
            // negative ordinal and a COUNT.
            assertEquals(rrule, new RecurrenceRule(meeting(rrule, "2030-06-01 09:30:00")).toRRule());
        }
        RecurrenceRule weekly = new RecurrenceRule(meeting("FREQ=WEEKLY;INTERVAL=1;BYDAY=TU,SU", "2030-06-01 09:30:00"));
        assertEquals(Integer.valueOf(2), weekly.getRepeatType().getValue());
        // Read back, a rule with BYDAY is the custom type 2, and TU,SU sets indexes 1 and 6.
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, true}, weekly.getWeekdays().getValue());
        // without a COUNT the meeting's end (UTC) is the rule's end date
        RecurrenceSetting end = weekly.getEnd().getValue();
        assertEquals(EndType.DATE, end.getOption());
        assertEquals(Long.valueOf(1906536600000L), end.getEndMillis());
        // no recurrence: never repeats
        assertEquals("", new RecurrenceRule(meeting("", "2030-06-01 09:30:00")).toRRule());
        // A null rrule parses like an empty one, to type 0.
        assertEquals(Integer.valueOf(0), new RecurrenceRule(meeting(null, null)).getRepeatType().getValue());
    }

    @Test
    public void describedAsTheUserSeesIt() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Never", new RecurrenceRule().describe(context));
        RecurrenceRule daily = new RecurrenceRule();
        daily.getRepeatType().setValue(1);
        assertEquals("Every day", daily.describe(context));

        assertEquals("Repeats every 3 days for 4 occurrences", custom(0, 3, new RecurrenceSetting(EndType.COUNT, 4L)).describe(context));
        // A count of one and an interval of one switch to the singular wording.
        assertEquals("Repeats daily for one occurrence", custom(0, 1, new RecurrenceSetting(EndType.COUNT, 1L)).describe(context));

        long until = 1_900_000_000_000L;
        RecurrenceRule nth = custom(2, 1, new RecurrenceSetting(EndType.DATE, until));
        nth.getMonthlyPattern().setValue(new Pair<>(2, "TU"));
        assertEquals("Repeats monthly on the second Tuesday until "
                + new SimpleDateFormat("dd. MMM yyyy.", Locale.getDefault()).format(new Date(until)), nth.describe(context));
        RecurrenceRule last = custom(2, 2, new RecurrenceSetting());
        last.getMonthlyPattern().setValue(new Pair<>(-1, "SU"));
        // With no end the sentence keeps a trailing space, and the ordinal -1 reads as last.
        assertEquals("Repeats every 2 months on the last Sunday ", last.describe(context));
        RecurrenceRule day = custom(2, 1, new RecurrenceSetting());
        day.getMonthlyPattern().setValue(15);
        assertEquals("Repeats monthly on day 15 ", day.describe(context));

        RecurrenceRule weekly = custom(1, 2, new RecurrenceSetting(EndType.COUNT, 3L));
        weekly.getWeekdays().setValue(new boolean[]{true, false, true, false, false, false, false});
        CharSequence[] names = context.getResources().getTextArray(com.snetconnect.mobile6.R.array.weekdays);
        // Weekday names come from the app's resources, so the expectation reads the same array.
        assertEquals("Repeats every 2 weeks on " + names[0] + ", " + names[2] + " for 3 occurrences", weekly.describe(context));
    }
}
