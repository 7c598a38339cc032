package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.snetconnect.mobile6.R;

import app.settings.MainSettingsFragment;
import locale.LocaleContextWrapper;

/**
 * The settings screen: hosts MainSettingsFragment. The general and feedback intents open it with
 * the general settings, or the feedback form, shown at once.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String EXTRA_MODE = "EXTRA_SETTINGS_MODE";
    private static final int MODE_MAIN = 0;
    private static final int MODE_GENERAL = 1;
    private static final int MODE_FEEDBACK = 2;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_MODE, MODE_MAIN);
    }

    public static Intent newGeneralSettingsIntent(Context context) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_MODE, MODE_GENERAL);
    }

    public static Intent newFeedbackIntent(Context context) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_MODE, MODE_FEEDBACK);
    }

    /**
     * A toolbar over a fragment container, for the settings screens that have no layout of their own.
     * Returns the container's id.
     */
    public static int hostWithToolbar(AppCompatActivity activity, CharSequence title) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        if (activity.getSupportActionBar() == null) {
            Toolbar toolbar = new Toolbar(activity);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            activity.setSupportActionBar(toolbar);
        }
        FrameLayout content = new FrameLayout(activity);
        content.setId(View.generateViewId());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(root);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle(title);
        }
        return content.getId();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int containerId = hostWithToolbar(this, getString(R.string.settings));
        if (savedInstanceState == null) {
            Fragment fragment;
            switch (getIntent().getIntExtra(EXTRA_MODE, MODE_MAIN)) {
                case MODE_GENERAL:
                    fragment = MainSettingsFragment.newGeneralInstance();
                    break;
                case MODE_FEEDBACK:
                    fragment = MainSettingsFragment.newFeedbackInstance();
                    break;
                default:
                    fragment = new MainSettingsFragment();
                    break;
            }
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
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
