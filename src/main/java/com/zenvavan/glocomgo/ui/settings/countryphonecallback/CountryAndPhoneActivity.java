package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.snetconnect.mobile6.R;

import locale.LocaleContextWrapper;

/**
 * The callback settings screen (country and the phone to be called back on): hosts CallbackFragment.
 */
public class CountryAndPhoneActivity extends AppCompatActivity {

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
