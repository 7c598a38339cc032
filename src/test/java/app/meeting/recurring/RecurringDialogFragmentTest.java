/*
 * Opens RecurringDialogFragment over a real MainActivity, fills in a custom weekly rule through
 * its widgets, and confirms with the toolbar's done item. It then reads the saved rule from
 * MeetingViewModel. The test gets that view model from the activity's ViewModelStore, so the
 * dialog must store its result there.
 */
package app.meeting.recurring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.meeting.recurrence.RecurrenceRule;
import meeting.MeetingViewModel;
import meeting.MeetingViewModelFactory;

/** The recurrence screen of the schedule form: the choices made there become the rule sent with the meeting. */
@RunWith(RobolectricTestRunner.class)
public class RecurringDialogFragmentTest {

    @Test
    public void weeklyChoicesBecomeTheMeetingsRule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecurringDialogFragment dialog = RecurringDialogFragment.Companion.newInstance();
        dialog.show(main.getSupportFragmentManager(), "RecurringDialogFragment");
        // Runs the pending fragment transaction so the dialog's view exists.
        ShadowLooper.idleMainLooper();
        View root = dialog.requireView();

        // Custom mode brings in unit, interval and weekday choices; spinner position 1 is the
        // weekly unit, matching WEEKLY in the result.
        root.findViewById(R.id.includeRecurringSegmentedButtons).findViewById(R.id.customRadioButton).performClick();
        ((Spinner) root.findViewById(R.id.repeatSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) root.findViewById(R.id.repeatNumberEditText)).setText("2");
        root.findViewById(R.id.mondayButton).performClick();
        root.findViewById(R.id.wednesdayButton).performClick();
        root.findViewById(R.id.afterRadioButton).performClick();
        ((EditText) root.findViewById(R.id.includeEndRecurring).findViewById(R.id.occurrenceTextView)).setText("3");
        // Idles so the summary reflects the text changes before it is read.
        ShadowLooper.idleMainLooper();
        // the summary shows the rule being edited
        String summary = ((TextView) root.findViewById(R.id.recurrenceTextView)).getText().toString();
        assertTrue(summary, summary.startsWith("Repeats every 2 weeks on ") && summary.endsWith(" for 3 occurrences"));

        Toolbar toolbar = root.findViewById(R.id.activity_module_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        ShadowLooper.idleMainLooper();
        // Done saves the rule and dismisses the dialog.
        assertFalse(dialog.isAdded());

        // The meeting container must exist before the factory can be given it.
        App.getInstance().pjsipManager.ensureMeetingContainer(main);
        MeetingViewModel vm = new ViewModelProvider(main.getViewModelStore(),
                new MeetingViewModelFactory(App.getInstance().pjsipManager.getMeetingContainer(main))).get(MeetingViewModel.class);
        RecurrenceRule saved = vm.getPastSelectedParticipants().getSaved();
        // Monday and Wednesday come out in weekday order as MO,WE.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;COUNT=3;BYDAY=MO,WE", saved.toRRule());
    }
}
