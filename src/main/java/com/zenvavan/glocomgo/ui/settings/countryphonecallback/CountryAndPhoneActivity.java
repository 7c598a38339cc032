package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.snetconnect.mobile6.R;

import locale.LocaleContextWrapper;

/**
 * The callback settings screen (country and the phone to be called back on): hosts CallbackFragment.
 */
public class CountryAndPhoneActivity extends AppCompatActivity {

    /** Whether CallbackFragment's "edit numbers" menu item shows: only while numbers exist. */
    private boolean editNumberMenuItemVisible;

    public static Intent newIntent(Context context) {
        return new Intent(context, CountryAndPhoneActivity.class);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int containerId = SettingsActivity.hostWithToolbar(this, getString(R.string.callback));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(containerId, new CallbackFragment(), CallbackFragment.TAG)
                    .commit();
        }
    }

    public void setEditNumberMenuItemVisible(Boolean visible) {
        // The fragment reports from onCreateOptionsMenu too: rebuild the menu only on a change.
        if (editNumberMenuItemVisible != visible) {
            editNumberMenuItemVisible = visible;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editNumber = menu.findItem(R.id.menu_item_edit_number);
        if (editNumber != null) {
            editNumber.setVisible(editNumberMenuItemVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
