/*
 * Robolectric tests of scheduling a meeting from the meetings screen, each against a local server
 * process. Each test signs in through MeetingViewModelTest's helpers and first schedules one
 * meeting with a unique title. It then opens the meetings screen for that meeting's id and reaches
 * the schedule form through scheduleScreen: the floating button, then the bottom sheet's schedule
 * row. One test checks a start in the past is refused, then sets tomorrow 10:30 with daily
 * recurrence and checks the list and the stored meeting. The other fills the participants dialog
 * by email and from the contact picker. In finally, the chat controller is flushed before the
 * server is destroyed.
 */
package meeting;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static meeting.MeetingInfoFragmentTest.rows;
import static meeting.MeetingInfoFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.meeting.recurrence.MeetingItem;

/** Scheduling a meeting from the meetings screen, signed in as alice: the form, its recurrence and participants dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CreateMeetingFragmentTest {

    @Test
    public void aDailyMeetingScheduledForTomorrowIsStoredAndListed() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = MeetingViewModelTest.signInAsAlice();
            // The nanoTime suffix keeps the title unique, so idOf finds this run's meeting and not
            // one left from an earlier run.
            String invitation = "Kick-off " + System.nanoTime();
            MeetingViewModelTest.schedule(vm, invitation);
            MainActivity main = MeetingInfoFragmentTest.meetingsScreen(MeetingViewModelTest.idOf(vm, invitation));
            CreateMeetingFragment form = scheduleScreen(main);
            ((EditText) form.requireView().findViewById(R.id.titleInput)).setText("Design review");
            // the start is still now, which has passed: refused
            shadowOf(main).clickMenuItem(R.id.menu_item_done);
            waitFor("the refusal", () -> main.getString(R.string.date_and_time_future).equals(ShadowToast.getTextOfLatestToast()));

            // Tomorrow at 10:30 local time; seconds and milliseconds stay those of now.
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, 1);
            at.set(Calendar.HOUR_OF_DAY, 10);
            at.set(Calendar.MINUTE, 30);
            form.requireView().findViewById(R.id.dateField).performClick();
            // The click just opened the date picker, so it is the latest dialog; setting its date
            // and pressing OK passes the date to the form.
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            form.requireView().findViewById(R.id.timeField).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Sets the same 10:30 as the Calendar, so the form's start matches the value checked
            // at the end.
            time.updateTime(10, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            form.requireView().findViewById(R.id.recurringField).performClick();
            DialogFragment repeat = dialog(form, "RecurringDialogFragment");
            repeat.requireView().findViewById(R.id.everydayRadioButton).performClick();
            ((Toolbar) repeat.requireView().findViewById(R.id.activity_module_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_done, 0);
            // The recurrence counts as applied once the dialog fragment is removed from its host.
            waitFor("the recurrence", () -> !repeat.isAdded());
            // The action bar title shows the schedule form is in front again, so the next done
            // press goes to it.
            assertEquals(main.getString(R.string.schedule_meeting), String.valueOf(main.getSupportActionBar().getTitle()));

            shadowOf(main).clickMenuItem(R.id.menu_item_done);
            waitFor("the answer", () -> main.getString(R.string.meeting_successfully_scheduled).equals(ShadowToast.getTextOfLatestToast()));
            // The meetings list must show a row with the new title before the stored copy is read.
            waitFor("the meetings list", () -> rows(main.findViewById(R.id.meetingsRecyclerView)).contains("Design review"));
            MeetingItem stored = MeetingViewModelTest.upcoming(vm, "Design review").get(0);
            // The every-day choice is stored as a daily rule with interval 1.
            assertEquals("FREQ=DAILY;INTERVAL=1", stored.getRecurrence());
            // Only the first 16 characters of the two UTC strings are compared, so the seconds the
            // Calendar took from now are not part of the check.
            assertEquals(new TimeUtils().formatCalendarUtc(at).substring(0, 16), stored.getUtcDateTime().substring(0, 16));
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void participantsDialogListsThePeopleInvited() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = MeetingViewModelTest.signInAsAlice();
            String invitation = "Kick-off " + System.nanoTime();
            MeetingViewModelTest.schedule(vm, invitation);
            MainActivity main = MeetingInfoFragmentTest.meetingsScreen(MeetingViewModelTest.idOf(vm, invitation));
            CreateMeetingFragment form = scheduleScreen(main);
            form.requireView().findViewById(R.id.editParticipantsButton).performClick();
            DialogFragment participants = dialog(form, "EditParticipantsDialogFragment");

            // by e-mail: a wrong address is refused and the dialog stays open
            participants.requireView().findViewById(R.id.inviteByEmailCreateMeetingTextView).performClick();
            // Tapping invite-by-email opens an AlertDialog with one text field for the address.
            AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText address = invite.findViewById(R.id.alertDialogEditText);
            // No '@': pressing OK must set an error on the field, and the dialog stays so the same
            // field can be corrected.
            address.setText("guest.example.org");
            invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(main.getString(R.string.not_valid_email_address), String.valueOf(address.getError()));
            address.setText("guest@example.org");
            invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the guest", () -> invited(participants).contains("guest@example.org"));
            // from the contact picker: bob
            participants.requireView().findViewById(R.id.addParticipantsCreateMeetingTextView).performClick();
            // The add-participants tap starts the contact picker; the test answers it itself
            // below.
            Intent picker = shadowOf(main).getNextStartedActivity();
            assertNotNull(picker);
            // Returns RESULT_OK with a one-item list holding the app's extension numbered 1002, as
            // the picker would.
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS",
                    new ArrayList<>(Collections.singletonList(App.getInstance().extensionsByNumber.get("1002")))));
            // Both the emailed guest and the picked contact's name must be rows of the dialog's
            // list.
            waitFor("the invited people", () -> invited(participants).containsAll(Arrays.asList("guest@example.org", "Bob Baker")));

            ((Toolbar) participants.requireView().findViewById(R.id.activity_module_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
            // Saving closes the dialog; the form's button is read only after the fragment is
            // removed.
            waitFor("the form", () -> !participants.isAdded());
            // The button shows the plural participants text for two people: the guest and the
            // picked contact.
            assertEquals(main.getString(R.string._participants, 2), ((Button) form.requireView().findViewById(R.id.editParticipantsButton)).getText().toString());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    /** The schedule form, from the meetings screen's button and its "schedule" action. */
    private static CreateMeetingFragment scheduleScreen(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.meetingsFloatingActionButton).performClick();
        // The floating button opens the bottom sheet whose schedule row leads to the form.
        DialogFragment actions = dialog(shown(main), "MoreInfoBottomSheet");
        actions.requireView().findViewById(R.id.scheduleMeetingLinearLayout).performClick();
        // Waits until the shown fragment is the form and its view exists, since callers reach into
        // requireView at once.
        waitFor("the schedule form", () -> shown(main) instanceof CreateMeetingFragment && shown(main).getView() != null);
        return (CreateMeetingFragment) shown(main);
    }

    private static List<String> invited(DialogFragment participants) {
        // The texts of the rows of the participants list, read with MeetingInfoFragmentTest.rows.
        return rows(participants.requireView().findViewById(R.id.participantsCreateMeetingRecyclerView));
    }

    /** The dialog that the host shows under the tag, once its menu is in place. */
    private static DialogFragment dialog(androidx.fragment.app.Fragment host, String tag) throws InterruptedException {
        // Waits until the tagged fragment is attached to the host's child manager and has a view.
        waitFor(tag, () -> host.getChildFragmentManager().findFragmentByTag(tag) != null
                && host.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        // Advances the main looper by 100 ms and runs what was posted in that time, so work done
        // after the view appears has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }
}
