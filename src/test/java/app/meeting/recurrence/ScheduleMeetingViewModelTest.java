/*
 * Tests ScheduleMeetingViewModel, the state behind the meeting schedule form. It covers the start
 * and end checks, the UTC strings formatted for sending, and a form built from an existing
 * MeetingItem for editing. It also covers the selected and participant lists with their search
 * filter. List changes reach LiveData through the main looper, so the participant test idles it
 * after each change and keeps an observer on the filtered list.
 */
package app.meeting.recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import app.meeting.RequestParticipant;

/** The schedule form's rules: start and end checks, the UTC times sent, the form read from a meeting, participants. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMeetingViewModelTest {

    /**
     * Offsets the start from the current clock, so being in the future holds whenever the test
     * runs.
     */
    private static ScheduleMeetingViewModel formStartingIn(long fromNowMillis) {
        ScheduleMeetingViewModel form = new ScheduleMeetingViewModel(new TimeUtils());
        form.getStartTime().setTimeInMillis(System.currentTimeMillis() + fromNowMillis);
        return form;
    }

    @Test
    public void startMustBeInTheFutureAndEndDateAfterStart() {
        assertFalse(formStartingIn(-60_000).isStartInFuture());
        ScheduleMeetingViewModel form = formStartingIn(3_600_000);
        assertTrue(form.isStartInFuture());
        long start = form.getStartTime().getTimeInMillis();

        // With no end set, the end check passes.
        assertTrue("no end", form.isEndDateValid());
        form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.DATE, start - 1));
        assertFalse("end before start", form.isEndDateValid());
        form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.DATE, start));
        // The end must be strictly later than the start: equal fails, one millisecond later
        // passes.
        assertFalse("end at start", form.isEndDateValid());
        form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.DATE, start + 1));
        assertTrue("end after start", form.isEndDateValid());
        // a count is not a time: never checked against the start
        form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.COUNT, 2L));
        assertTrue(form.isEndDateValid());
    }

    @Test
    public void timesAreSentInUtc() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is switched to one that is two hours ahead of UTC in July, and restored
        // in finally because the setting is process-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Belgrade"));
        try {
            ScheduleMeetingViewModel form = new ScheduleMeetingViewModel(new TimeUtils());
            form.getStartTime().set(2030, Calendar.JULY, 1, 10, 15, 0);
            // getFormattedDateTime converts to UTC, so 10:15 local at UTC+2 gives 08:15, while
            // getFormattedDate keeps local time.
            assertEquals("2030-07-01 08:15:00", form.getFormattedDateTime());
            assertEquals("2030-07-01 10:15:00", form.getFormattedDate());
            form.setDurationMinutes(90);
            // 90 minutes splits into 1 h and 30 m.
            assertEquals("1 h 30 m", form.getFormattedDuration());

            assertEquals("", form.getFormattedEndDate());
            Calendar end = Calendar.getInstance();
            end.set(2030, Calendar.AUGUST, 1, 11, 15, 0);
            form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.DATE, end.getTimeInMillis()));
            // An end of 11:15 local, also at UTC+2, is sent as 09:15; a COUNT end has no date and
            // formats empty again.
            assertEquals("2030-08-01 09:15:00", form.getFormattedEndDate());
            form.getRepeatRule().getEnd().setValue(new RecurrenceSetting(EndType.COUNT, 5L));
            assertEquals("", form.getFormattedEndDate());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void formReadFromAMeetingForEditing() {
        List<RequestParticipant> people = Collections.singletonList(new RequestParticipant(null, "1002", 10, null, "Bob"));
        MeetingItem meeting = new MeetingItem("m7", "6007", "Review", 0, null, "2030-03-04 09:00:00", "1001", 2, "Room 4",
                null, "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", null, true, "2030-04-01 09:00:00", "2030-04-01 09:00:00");
        // Built from the meeting, its participants and an organizer id, the form takes its fields
        // from the MeetingItem.
        ScheduleMeetingViewModel form = new ScheduleMeetingViewModel(meeting, people, "m7", new TimeUtils());
        assertEquals("Review", form.getTitle());
        assertEquals("Room 4", form.getDescription());
        // The start text is parsed to one exact instant; the fixed millis make any change in the
        // zone used for parsing fail here.
        assertEquals(1_898_845_200_000L, form.getStartTime().getTimeInMillis());
        // The meeting passes null for its duration, and the form reports 30 minutes.
        assertEquals(30, form.getDurationMinutes());
        assertTrue(form.getAllDay());
        // The organizer is the id given to the constructor, here the same text as the meeting id.
        assertEquals("m7", form.getOrganizer());
        assertEquals(people, form.getParticipants().getValue());
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", form.getRepeatRule().toRRule());
        assertEquals("2030-04-01 09:00:00", form.getFormattedEndDate());
        // the draft edited in the recurrence dialog is a separate rule
        form.getDraft().getRepeatEvery().setValue(4);
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", form.getSaved().toRRule());
    }

    @Test
    public void participantsPickedSearchedAndOrganizerKept() {
        ScheduleMeetingViewModel form = new ScheduleMeetingViewModel(new TimeUtils());
        // An empty observer keeps the filtered LiveData active so its value stays up to date for
        // getValue.
        form.getFilteredParticipants().observeForever(list -> { });
        RequestParticipant alice = new RequestParticipant(null, "1001", 1, null, "Alice Archer");
        RequestParticipant bob = new RequestParticipant(null, "1002", 10, null, "Bob Baker");
        RequestParticipant guest = new RequestParticipant("guest@example.org", null, 10, null, "guest@example.org");
        // Adding in two batches appends in order, so the later guest comes after both.
        form.addSelectedParticipants(Arrays.asList(alice, bob));
        ShadowLooper.idleMainLooper();
        form.addSelectedParticipants(Collections.singletonList(guest));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(alice, bob, guest), form.getFilteredParticipants().getValue());
        // guests without an extension are not sent to the contact picker
        assertEquals(Arrays.asList("1001", "1002"), form.getFilteredNames());

        // The search matches names case-insensitively: BAK finds only the second entry.
        form.getSearchQuery().setValue("BAK");
        assertEquals(Collections.singletonList(bob), form.getFilteredParticipants().getValue());
        // Cleared again so the index-based calls below see the whole list.
        form.getSearchQuery().setValue("");

        // the organizer (the user's own extension) is recognised so the screen refuses to remove it
        assertTrue(form.isSelectedParticipant(0, "1001"));
        assertFalse(form.isSelectedParticipant(1, "1001"));
        // Removal is by index into the selected list.
        form.removeSelectedParticipant(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(alice, guest), form.getFilteredParticipants().getValue());

        // applyFilter copies the selected entries into the participant list, as the next assertion
        // shows by finding them ahead of the added one.
        form.applyFilter();
        ShadowLooper.idleMainLooper();
        form.addParticipants(Collections.singletonList(bob));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(alice, guest, bob), form.getParticipants().getValue());
        // getParticipantNames lists extensions only, so the guest is left out.
        assertEquals(Arrays.asList("1001", "1002"), form.getParticipantNames());
        form.removeParticipant(0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(guest, bob), form.getParticipants().getValue());
    }
}
