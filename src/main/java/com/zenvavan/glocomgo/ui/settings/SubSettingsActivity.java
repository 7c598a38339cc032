package com.zenvavan.glocomgo.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;

import app.settings.SettingsFragment;
import locale.LocaleContextWrapper;
import model.SettingsItem;

/**
 * One group of settings (general, sound, advanced, storage, security): a SettingsFragment for the
 * tapped SettingsItem.
 */
public class SubSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";

    public static void start(Activity activity, SettingsItem item) {
        Intent intent = new Intent(activity, SubSettingsActivity.class);
        intent.putExtra(EXTRA_SETTINGS_ITEM, item);
        activity.startActivity(intent);
    }

    /**
     * The running phone-system service, or null while none is bound.
     */
    public PwService getPwService() {
        return App.getInstance().pwService;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsItem item = getIntent().getParcelableExtra(EXTRA_SETTINGS_ITEM);
        int containerId = SettingsActivity.hostWithToolbar(this, item != null ? item.getTitle() : "");
        if (savedInstanceState == null && item != null) {
            getFragmentManager().beginTransaction()
                    .replace(containerId, SettingsFragment.newInstance(item))
                    .commit();
        }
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
