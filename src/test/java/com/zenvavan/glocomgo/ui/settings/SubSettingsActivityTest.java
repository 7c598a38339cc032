package com.zenvavan.glocomgo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import model.SettingsItem;

/**
 * The settings screens: a value picked there is saved and shown again when the screen is opened anew; feedback sent
 * from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SubSettingsActivityTest {

    @Test
    public void pickedDtmfDelayIsSavedAndShownAfterReopening() {
        // The preference's click listener is called directly, which opens the choice dialog.
        Preference delay = dtmfDelay(open());
        delay.getOnPreferenceClickListener().onPreferenceClick(delay);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is picked, and the summary after reopening must read the dtmf_delay_s_ string
        // formatted with 2.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();

        Preference reopened = dtmfDelay(open());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dtmf_delay_s_, 2), reopened.getSummary());
    }

    @Test
    public void opusSampleRatePickedOnItsRowIsSavedAndShown() {
        // Picking item 4 of the sample-rate dialog must leave the reopened row showing its label
        // and 48000.
        OpusConfigActivity opus = Robolectric.buildActivity(OpusConfigActivity.class).setup().get();
        opus.findViewById(R.id.activity_opus_config_sample_rate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(4), 4, 4);
        ShadowLooper.idleMainLooper();

        OpusConfigActivity reopened = Robolectric.buildActivity(OpusConfigActivity.class).setup().get();
        // the row a user taps shows what it sets and its value
        assertEquals(java.util.List.of("Sample rate (Hz)", "48000"),
                com.zenvavan.glocomgo.ui.main.MainScreen.texts(reopened.findViewById(R.id.activity_opus_config_sample_rate)));
    }

    @Test
    public void feedbackTextReachesTheServerAndAnEmptyOneIsMarkedOnItsField() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            // The settings list item with id 5 is the feedback item; clicking it shows the
            // feedback form under the MainSettingsFragment tag.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    SettingsActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
            ListView items = settings.findViewById(R.id.fragment_main_settings_list);
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItemIdAtPosition(i) == 5) items.performItemClick(null, i, 5); // the feedback item
            }
            ShadowLooper.idleMainLooper();
            View form = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("MainSettingsFragment")).requireView();
            EditText text = form.findViewById(R.id.dialog_fragment_feedback_edittext);
            Menu send = ((Toolbar) form.findViewById(R.id.dialog_fragment_feedback_toolbar)).getMenu();

            // The toolbar menu's first item sends. With empty text it only sets the
            // please_enter_feedback error on the field.
            send.performIdentifierAction(send.getItem(0).getItemId(), 0);
            assertEquals(settings.getString(R.string.please_enter_feedback), String.valueOf(text.getError()));

            // The records file length is noted before sending, so only what the server writes
            // afterwards is searched.
            long recorded = StartApp.RECORDS.length();
            text.setText("The call to 1002 dropped after a minute");
            send.performIdentifierAction(send.getItem(0).getItemId(), 0);
            // The thanks toast comes after the server replies, so the records are read only once
            // it shows.
            StartApp.waitFor("the thanks", () -> settings.getString(R.string.thank_for_feedback).equals(ShadowToast.getTextOfLatestToast()));
            String records = new String(Files.readAllBytes(StartApp.RECORDS.toPath()), StandardCharsets.UTF_8).substring((int) recorded);
            // The feedback arrives form-encoded, with spaces written as +.
            assertTrue(records, records.contains("\"feedback\":\"The+call+to+1002+dropped+after+a+minute\""));
        } finally {
            server.destroy();
        }
    }

    /**
     * The screen is opened for a SettingsItem titled General, and the looper is idled so its
     * preference fragment is attached before it is searched.
     */
    private static SubSettingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("EXTRA_SETTINGS_ITEM", new SettingsItem(0, "General", "", 0));
        ActivityController<SubSettingsActivity> screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    private static Preference dtmfDelay(SubSettingsActivity screen) {
        // The preferences live in an android.app PreferenceFragment, so the framework fragment
        // manager is searched, not the support one.
        for (android.app.Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) return ((PreferenceFragment) fragment).findPreference("DTMF_DELAY");
        }
        throw new AssertionError("no settings on the screen");
    }
}
