/*
 * Shows the top-level settings screen as a list of SettingsItem rows and routes each tap to a
 * sub-screen, an activity, the theme picker or a feedback dialog. onCreate caches the host
 * activity and reads the one-shot flags from the arguments. onCreateView inflates the list.
 * onActivityCreated then builds the rows, binds the adapter and acts on any flag; that lifecycle
 * order is what makes activity and listView usable there. Taps go through onItemClick, which
 * dispatches on the row's type number. The theme dialog stores the chosen mode in the profile,
 * applies it app-wide and refreshes the theme row's summary.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import model.SettingsItem;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.LimitConstants;
import com.zenvavan.glocomgo.ui.settings.AboutActivity;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;
import com.zenvavan.glocomgo.ui.settings.SubSettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.MyPhoneNumbersActivity;
import com.zenvavan.glocomgo.ui.settings.devoptions.DevOptionsActivity;
import com.zenvavan.glocomgo.ui.settings.licences.LicencesActivity;
import com.zenvavan.glocomgo.ui.settings.meeting.RalvoTorActivity;
import com.zenvavan.glocomgo.ui.settings.phone.PhoneSettingsActivity;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.attachment.AdvancedFeedbackDialogFragment;
import feedback.FeedbackDialogFragment;

/**
 * Fragment that handles main settings screen.
 */
public class MainSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    public final static String TAG = MainSettingsFragment.class.getSimpleName();

    /**
     * Argument keys for the one-shot requests set by the two factory methods; each is rewritten to
     * false in the arguments once it has been handled.
     */
    private static final String EXTRA_SHOW_GENERAL = "EXTRA_SHOW_GENERAL";
    private static final String EXTRA_SHOW_FEEDBACK = "EXTRA_SHOW_FEEDBACK";

    /**
     * Assigned in onCreateView and used in onActivityCreated to attach the adapter after the rows
     * exist.
     */
    private ListView listView;
    /**
     * Both set in onCreate from the host; the casts there assume an AppCompatActivity host and the
     * App application class.
     */
    AppCompatActivity activity;
    App app;
    /**
     * Null until onActivityCreated builds it, which is why refreshThemeItem checks it first.
     */
    private SettingsAdapter adapter;

    /**
     * Copied from the arguments in onCreate and cleared after use, so each request fires at most
     * once per set of arguments.
     */
    private boolean showGeneral;
    private boolean showFeedback = false;

    /**
     * Maps the checked position to a night mode in the same order as the themes array in
     * showThemeDialog: 0 light, 1 dark, 2 follow system. Each branch stores the mode in the
     * profile, applies it with setDefaultNightMode, updates the theme row and closes the dialog.
     * Any other position does nothing and leaves the dialog open.
     */
    private void onThemeChosen(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                refreshThemeItem();
                dialog.dismiss();
                break;
            case 1:
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                refreshThemeItem();
                dialog.dismiss();
                break;
            case 2:
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                refreshThemeItem();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Negative-button handler; it only closes the dialog, so cancelling keeps the current theme.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showThemeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);
        builder.setTitle(getString(R.string.theme));

        final String[] themes;

        // The follow-system choice is offered only on Android 10 (Q) and later, so older devices
        // see two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themes = new String[]{
                    getString(R.string.light),
                    getString(R.string.dark),
                    getString(R.string.system_default)
            };
        } else {
            themes = new String[]{
                    getString(R.string.light),
                    getString(R.string.dark),
            };
        }

        // Preselects the row that matches the stored mode; a mode other than the three known ones
        // gives -1, which leaves no row checked.
        int i;
        final int currentMode = App.getInstance().profile.getThemeMode();
        if (currentMode == AppCompatDelegate.MODE_NIGHT_NO) {
            i = 0;
        } else if (currentMode == AppCompatDelegate.MODE_NIGHT_YES) {
            i = 1;
        } else if (currentMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            i = 2;
        } else {
            i = -1;
        }
        // Tapping a choice applies it at once through onThemeChosen; there is no confirm button.
        builder.setSingleChoiceItems(themes, i, (dialog, which) -> MainSettingsFragment.this.onThemeChosen(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> MainSettingsFragment.dismissDialog(dialog, which));

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Needs the context to be an AppCompatActivity for its support fragment manager; with no
     * context, as when the fragment is detached, nothing is shown.
     */
    private void showFeedback() {
        final Context context = getContext();
        if (context != null) {
            final FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            final String server = App.getInstance().profile.getServerAddress();
            // The advanced dialog is used only when SMALL_LIMIT is 0 and the profile server equals
            // this fixed host. Every other combination gets the plain feedback dialog.
            if (LimitConstants.SMALL_LIMIT.intValue() == 0 && Objects.equals(server, "pbx.provider.example")) {
                new AdvancedFeedbackDialogFragment().show(fm, "MainSettingsFragment");
            } else {
                new FeedbackDialogFragment().show(fm, "MainSettingsFragment");
            }
        }
    }

    /**
     * Call this method in order to show main settings and feedback
     *
     * @return {@link MainSettingsFragment} instance
     */
    public static MainSettingsFragment newFeedbackInstance() {
        final Bundle arguments = new Bundle();
        // Read in onCreate and acted on once in onActivityCreated, after the list exists.
        arguments.putBoolean(EXTRA_SHOW_FEEDBACK, true);

        final MainSettingsFragment result = new MainSettingsFragment();
        result.setArguments(arguments);

        return result;
    }

    /**
     * Call this method in order to show main settings and general settings
     *
     * @return {@link MainSettingsFragment} instance
     */
    public static MainSettingsFragment newGeneralInstance() {
        final Bundle arguments = new Bundle();
        // Makes onActivityCreated open the general sub-screen right after the list is built, using
        // the first row.
        arguments.putBoolean(EXTRA_SHOW_GENERAL, true);

        final MainSettingsFragment result = new MainSettingsFragment();
        result.setArguments(arguments);

        return result;
    }

    private void refreshThemeItem() {

        // The item null check skips the refresh when the theme row was left out of the list.
        if (adapter != null) {

            // 13 is the theme item
            final SettingsItem item = adapter.findItemById(13);

            if (item != null) {
                item.setSummary(SettingsItem.themeName(requireContext()));
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // Default summaries. They are replaced below by versions that embed the soft-brand company
        // name when branding is on and SMALL_LIMIT is 1; a missing name formats as an empty
        // string.
        String general_summary = getString(R.string.prefs_general_summary);
        String info_summary = getString(R.string.prefs_info_summary);
        String feedback_summary = getString(R.string.feedback_summary);

        if (App.getInstance().prefs.getBoolean("SOFT_BRAND_ENABLED", false) && LimitConstants.SMALL_LIMIT.intValue() == 1) {
            final String name = App.getInstance().prefs.getString("SOFTBRAND_COMPANY", "");
            general_summary = getString(R.string.preferences_general_settings, name);
            info_summary = getString(R.string.preferences_about_app, name);
            feedback_summary = getString(R.string.preferences_feedback, name);
        }

        adapter = new SettingsAdapter(activity);
        // Rows appear in the order they are added. The first SettingsItem argument is the number
        // that onItemClick and refreshThemeItem match on.
        final List<SettingsItem> source = new ArrayList<>();

        source.add(new SettingsItem(
                0,
                getString(R.string.prefs_general),
                general_summary,
                R.drawable.sht_ic_settings_blue
        ));

        source.add(new SettingsItem(
                16,
                getString(R.string.phone),
                getString(R.string.phone_and_dialer_options),
                R.drawable.sht_ic_keypad_blue
        ));

        // The meetings row depends on the flow's value at this moment. Later changes do not add or
        // remove it until the list is rebuilt.
        if (App.getInstance().profile.callSettings.meetingEnabledFlow().getValue()) {
            source.add(new SettingsItem(
                    15,
                    getString(R.string.meetings),
                    getString(R.string.meetings_settings_description),
                    R.drawable.ic_meeting_accent_color
            ));
        }

        source.add(new SettingsItem(
                12,
                getString(R.string.security_settings_item),
                getString(R.string.security_settings_item_summary),
                R.drawable.ic_security
        ));

        source.add(new SettingsItem(
                11,
                getString(R.string.my_phone_numbers),
                getString(R.string.add_or_edit_phone_numbers),
                R.drawable.ic_bulleted
        ));

        source.add(new SettingsItem(
                1,
                getString(R.string.callback),
                getString(R.string.callback_summary),
                R.drawable.ic_callback
        ));

        source.add(new SettingsItem(
                2,
                getString(R.string.prefs_profile),
                getString(R.string.prefs_profile_summary),
                R.drawable.ic_profile_blue
        ));

        // No theme row is added when SMALL_LIMIT is 7, so the theme dialog cannot be reached from
        // this list then.
        if (LimitConstants.SMALL_LIMIT.intValue() != 7) {
            source.add(new SettingsItem(
                    13,
                    getString(R.string.theme),
                    SettingsItem.themeName(requireContext()),
                    R.drawable.ic_theme
            ));
        }

        source.add(new SettingsItem(
                3,
                getString(R.string.prefs_sounds),
                getString(R.string.prefs_sounds_summary),
                R.drawable.sht_ic_sounds
        ));

        source.add(new SettingsItem(
                9,
                getString(R.string.prefs_licences),
                getString(R.string.prefs_licences_summary),
                R.drawable.sht_ic_licences
        ));

        source.add(new SettingsItem(
                10,
                getString(R.string.storage_and_media),
                getString(R.string.storage_and_media_desc),
                R.drawable.ic_baseline_storage
        ));

        source.add(new SettingsItem(
                5,
                getString(R.string.feedback),
                feedback_summary,
                R.drawable.sht_ic_send_feedback
        ));

        source.add(new SettingsItem(
                4,
                getString(R.string.prefs_info),
                info_summary,
                R.drawable.sht_ic_about
        ));

        adapter.setItems(source);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The general row is always added first, so source.get(0) is that row. Clearing both the
        // field and the argument keeps the sub-screen from opening again if the fragment is
        // recreated from the same arguments.
        if (showGeneral) {
            showGeneral = false;
            getArguments().putBoolean(EXTRA_SHOW_GENERAL, false);
            SubSettingsActivity.start(activity, source.get(0));
        }
        // Same one-shot pattern for feedback. If both flags are set, the general sub-screen starts
        // and the feedback dialog is shown as well.
        if (showFeedback) {
            showFeedback = false;
            getArguments().putBoolean(EXTRA_SHOW_FEEDBACK, false);
            showFeedback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate");

        // Cached here because onActivityCreated and onItemClick pass activity to the screens they
        // start.
        this.activity = (AppCompatActivity) getActivity();
        this.app = (App) activity.getApplication();
        // Without arguments both flags stay false.
        if (getArguments() != null) {
            showGeneral = getArguments().getBoolean(EXTRA_SHOW_GENERAL);
            showFeedback = getArguments().getBoolean(EXTRA_SHOW_FEEDBACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        final View result = inflater.inflate(R.layout.fragment_main_settings, container, false);
        listView = (ListView) result.findViewById(R.id.fragment_main_settings_list);
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the row's type number. Grouped types open SubSettingsActivity with the row
        // itself, the others start their own activity or dialog, and a type with no case is
        // ignored.
        SettingsItem item = (SettingsItem) parent.getItemAtPosition(position);
        Intent intent;
        switch (item.getType()) {
            case 0:
            case 3:
            case 8:
            case 10:
            case 12:
                SubSettingsActivity.start(activity, item);
                break;
            case 4:
                intent = AboutActivity.createIntent(activity);
                startActivity(intent);
                break;
            case 2:
                intent = ProfileActivity.newIntent(activity);
                startActivity(intent);
                break;
            case 5:
                showFeedback();
                break;
            case 13:
                showThemeDialog();
                break;
            case 1:
                intent = CountryAndPhoneActivity.newIntent(activity);
                startActivity(intent);
                break;
            case 15:
                intent = RalvoTorActivity.IntentFactory.createIntent(activity);
                startActivity(intent);
                break;
            case 9:
                intent = LicencesActivity.IntentFactory.createIntent(activity);
                startActivity(intent);
                break;
            case 16:
                intent = PhoneSettingsActivity.IntentFactory.createIntent(activity);
                startActivity(intent);
                break;
            case 14:
                intent = DevOptionsActivity.Companion.newIntent(activity);
                startActivity(intent);
                break;
            case 11:
                intent = MyPhoneNumbersActivity.Companion.createIntent(activity, false);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "[onResume]");
        Logger.debug(TAG, "phone number=" + app.profile.getPhoneNumber());

    }

}
