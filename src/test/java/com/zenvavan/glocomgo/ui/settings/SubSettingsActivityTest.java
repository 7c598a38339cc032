package com.zenvavan.glocomgo.ui.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import com.snetconnect.mobile6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import model.SettingsItem;

/** A settings screen: a value picked there is saved and shown again when the screen is opened anew. */
@RunWith(RobolectricTestRunner.class)
public class SubSettingsActivityTest {

    @Test
    public void pickedDtmfDelayIsSavedAndShownAfterReopening() {
        Preference delay = dtmfDelay(open());
        delay.getOnPreferenceClickListener().onPreferenceClick(delay);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();

        Preference reopened = dtmfDelay(open());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dtmf_delay_s_, 2), reopened.getSummary());
    }

    private static SubSettingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("EXTRA_SETTINGS_ITEM", new SettingsItem(0, "General", "", 0));
        ActivityController<SubSettingsActivity> screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    private static Preference dtmfDelay(SubSettingsActivity screen) {
        for (android.app.Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) return ((PreferenceFragment) fragment).findPreference("DTMF_DELAY");
        }
        throw new AssertionError("no settings on the screen");
    }
}
