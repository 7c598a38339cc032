/*
 * Builds one of several settings screens inside a host activity and reacts to the user's edits;
 * the screen is chosen from the SettingsItem stored in the fragment arguments by newInstance.
 * onActivityCreated must run first, because it sets app, activity and prefs, which every builder
 * and handler reads. Most checkbox and ringtone preferences route their changes through the shared
 * onPreferenceChange, which asks the host's PwService to restart, toggles a component, posts
 * EventBus events or rewrites summaries. Screen-specific handlers write DTMF and echo-tail values
 * straight into the app's preferences, schedule or start ClearMediaStorageWorker through
 * WorkManager, or turn on biometric login only after a BiometricPrompt succeeds.
 */
package app.settings;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.OpusConfigActivity;
import com.zenvavan.glocomgo.ui.settings.SubSettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.workers.ClearMediaStorageWorker;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import model.SettingsItem;

import androidx.work.Constraints;
import androidx.work.WorkManager;

import events.ForceTcpChangedEvent;
import events.SipOverMobileDisabledEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Default shared preferences of the host activity; ringtoneUri and BIOMETRIC_AUTHENTICATION
     * are written here, while DTMF_DELAY and WEB_RTC_EC_TAIL are read and written through
     * App.getInstance().prefs.
     */
    SharedPreferences prefs;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; only used for the delayed restart in onPreferenceChange.
     */
    private Handler handler = new Handler();
    public EditTextPreference numberPreference;
    /**
     * Cached cast of getActivity(), used as the Context for toasts, dialogs, ringtones and the
     * biometric prompt.
     */
    AppCompatActivity activity;

    App app;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.log(TAG, "onActivityCreated");
        app = (App)getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Requires the argument put by newInstance; a fragment created without it fails here.
        SettingsItem settingsItem = getArguments().getParcelable("EXTRA_SETTINGS_ITEM");
        activity.getSupportActionBar().setTitle(settingsItem.getTitle());
        // Each type inflates its own XML and wires its listeners; any other type adds nothing,
        // leaving a screen with only the title set.
        switch (settingsItem.getType()) {
            case 0:
                addGeneralPreferences();
                break;
            case 8:
                addAdvancedPreferences();
                break;
            case 3:
                addSoundPreferences();
                break;
            case 10:
                addStoragePreferences();
                break;
            case 12:
                addSecurityPreferences();
                break;
        }
    }


    private void addGeneralPreferences() {
        // The keys looked up below must exist in this XML, since each result is used without a
        // null check.
        addPreferencesFromResource(R.xml.preferences_general);

        final Preference dtmfDelay = getPreferenceScreen().findPreference("DTMF_DELAY");
        // The stored value is the row index from the dialog below, so the summary is derived from
        // it: 0 shows the default text, 1 the one-second text, and for example 2 is formatted
        // through dtmf_delay_s_ with the number 2.
        int delay = App.getInstance().prefs.getInt("DTMF_DELAY", 0);
        if (delay == 0) {
            dtmfDelay.setSummary(R.string.dtmf_delay_default);
        } else if (delay == 1) {
            dtmfDelay.setSummary(R.string.dtmf_delay_1_s);
        } else {
            dtmfDelay.setSummary(getString(R.string.dtmf_delay_s_, delay));
        }
        dtmfDelay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Read again on every click so the dialog preselects the current row; the list has
                // four rows, matching stored indexes 0 to 3.
                int c = App.getInstance().prefs.getInt("DTMF_DELAY", 0);
                final String[] dlgItems = {
                        getString(R.string.dtmf_delay_default),
                        getString(R.string.dtmf_delay_1_s),
                        getString(R.string.dtmf_delay_2_s),
                        getString(R.string.dtmf_delay_3_s)
                };

                new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                        .setTitle(R.string.dtmf_delay)
                        .setSingleChoiceItems(dlgItems, c, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int item) {
                                // Selecting a row saves it at once and closes the dialog; there is
                                // no separate confirm step, and Cancel simply closes without
                                // writing.
                                App.getInstance().prefs.edit().putInt("DTMF_DELAY", item).apply();
                                dtmfDelay.setSummary(dlgItems[item]);
                                dlg.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int item) {
                            }
                        }).show();
                // Returning false tells the framework the click was not consumed, so its default
                // click handling still runs.
                return false;
            }
        });

        final CheckBoxPreference qosEnabled = (CheckBoxPreference) getPreferenceScreen().findPreference("QOS_ENABLED");
        // These checkboxes share this fragment's onPreferenceChange, which dispatches on the key;
        // call waiting has no branch there, so its change is only logged and accepted.
        qosEnabled.setOnPreferenceChangeListener(this);

        CheckBoxPreference sipOverMobile = (CheckBoxPreference) getPreferenceScreen().findPreference("sipOverMobile");
        sipOverMobile.setOnPreferenceChangeListener(this);

        CheckBoxPreference pushNotifications = (CheckBoxPreference) getPreferenceScreen().findPreference("PUSH_NOTIFICATIONS_ENABLED");
        pushNotifications.setOnPreferenceChangeListener(this);

        CheckBoxPreference callWaitingPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("CALL_WAITING_ENABLED");
        callWaitingPreference.setOnPreferenceChangeListener(this);

        CheckBoxPreference dialerIntegration = (CheckBoxPreference) getPreferenceScreen().findPreference("DIALER_INTEGRATION");
        dialerIntegration.setOnPreferenceChangeListener(this);

        getPreferenceScreen().findPreference("AUTO_NUMBER_FORMATTING").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // auto formatting needs a country to be set first
                if (TextUtils.isEmpty(app.profile.getCountryCode())) {
                    showCountryDialog();
                    return false;
                } else {
                    return true;
                }
            }
        });

        getPreferenceScreen().findPreference("CODEC_PRIORITIES").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), CodecPriorityActivity.class));
                return true;
            }
        });

        getPreferenceScreen().findPreference("OPUS_CONFIG").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), OpusConfigActivity.class));
                return true;
            }
        });


        // Several softphone entries from the shared XML are taken out of this screen by removing
        // them from their category.
        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("SOFTPHONE");

        category.removePreference(getPreferenceScreen().findPreference("IGNORE_INCOMING_CALLS"));
        category.removePreference(getPreferenceScreen().findPreference("RECORDED_CALL_STATS"));
        category.removePreference(getPreferenceScreen().findPreference("RECORD_CALLS"));
        category.removePreference(getPreferenceScreen().findPreference("RECORD_CALL_STATS"));
        category.removePreference(getPreferenceScreen().findPreference("PROXIMITY_CONTROLS_SCREEN"));
        category.removePreference(getPreferenceScreen().findPreference("CALLS_DRY_RUN"));
    }

    private void addSecurityPreferences() {
        addPreferencesFromResource(R.xml.preferences_security);

        getPreferenceScreen().findPreference("BIOMETRIC_AUTHENTICATION").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // errorMsg collects the toast text and reject decides the return value; both are
                // set by the branches below.
                String errorMsg = null;
                boolean reject = false;
                // The switch delivers a Boolean; turning it off is accepted, with a toast.
                if (!(boolean)newValue) {
                    // user disabled with switch
                    errorMsg = getString(R.string.biometric_disabled);
                } else {
                    // The returned status code selects the message shown; only code 0 starts the
                    // prompt, and any unlisted code falls to the generic failure text.
                    switch (BiometricManager.from(activity).canAuthenticate(15)) {
                        case 0:
                            // biometrics available, the switch is turned on after successful authentication
                            authenticateBiometric();
                            break;
                        case 11:
                            errorMsg = getString(R.string.biometric_not_enrolled);
                            break;
                        case 1:
                            errorMsg = getString(R.string.biometric_hardware_unavailable);
                            break;
                        case 12:
                            errorMsg = getString(R.string.biometric_no_hardware);
                            break;
                        default:
                            errorMsg = getString(R.string.biometric_unable_to_turn_on);
                    }
                    // Every attempt to turn the switch on is vetoed here, including code 0, so a
                    // failed or cancelled prompt leaves it off and only onAuthenticationSucceeded
                    // checks it.
                    reject = true;
                }
                if (errorMsg != null) {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
                return !reject;
            }
        });
    }

    private void addSoundPreferences() {
        addPreferencesFromResource(R.xml.preferences_sounds);
        String title = null;
        // With no saved URI the system default ringtone URI is used; getRingtone can return null,
        // and then the summary is left empty.
        Uri ringToneUri = Uri.parse(prefs.getString("ringtoneUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
        Ringtone ringtone = RingtoneManager.getRingtone(activity, ringToneUri);
        if (ringtone != null) {
            title = ringtone.getTitle(activity);
        } else {
            title = "";
        }

        Logger.debug(TAG, "ringtone uri: " + ringToneUri);
        RingtonePreference ringtonePreference = (RingtonePreference) getPreferenceScreen().findPreference("ringtone");
        ringtonePreference.setSummary(title);
        // Later picks go through onPreferenceChange, which refreshes this summary and saves
        // ringtoneUri for the next time this screen is built.
        ringtonePreference.setOnPreferenceChangeListener(this);
    }

    private void addAdvancedPreferences() {
        addPreferencesFromResource(R.xml.preferences_advanced);

        final CheckBoxPreference webRTC = (CheckBoxPreference) getPreferenceScreen().findPreference("WEB_RTC_EC");
        // Routed to onPreferenceChange, where WEB_RTC_EC triggers the delayed service restart.
        webRTC.setOnPreferenceChangeListener(this);

        final Preference wbebRTCTail = getPreferenceScreen().findPreference("WEB_RTC_EC_TAIL");
        // The summary shows the stored tail length in milliseconds, with 30 when unset, for
        // example "30ms".
        wbebRTCTail.setSummary(App.getInstance().prefs.getInt("WEB_RTC_EC_TAIL", 30) + "ms");
        wbebRTCTail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Inflated with no parent because the dialog supplies the container through
                // setView.
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_webrtc_tail, null);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                        .setTitle(R.string.webrtc_tail_length)
                        .setView(contentView).create();
                dialog.show();

                int currentTail = App.getInstance().prefs.getInt("WEB_RTC_EC_TAIL", 30);
                final EditText inputTail = (EditText) contentView.findViewById(R.id.view_dialog_webrtc_tail);
                inputTail.setText(String.valueOf(currentTail));
                // Puts the cursor after the prefilled number, so typing appends to it or backspace
                // edits it.
                inputTail.setSelection(inputTail.getText().length());

                contentView.findViewById(R.id.view_dialog_webrtc_tail_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Empty or non-digit input sets an error on the field and keeps the dialog open;
                // digits are parsed and saved, for example "45" stores 45, and only then is the
                // dialog dismissed.
                contentView.findViewById(R.id.view_dialog_webrtc_tail_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String content = inputTail.getText().toString();
                        if (TextUtils.isEmpty(content)) {
                            inputTail.setError(getString(R.string.invalid_value_for_webrtc_tail));
                        } else if (!TextUtils.isDigitsOnly(content)) {
                            inputTail.setError(getString(R.string.invalid_value_for_webrtc_tail));
                            return;
                        } else {
                            int value = Integer.parseInt(content);
                            App.getInstance().prefs.edit().putInt("WEB_RTC_EC_TAIL", value).apply();
                            dialog.dismiss();
                        }
                    }
                });
                // The dialog handles the click itself; false still lets default click handling
                // continue.
                return false;
            }
        });
    }

    private void addStoragePreferences() {
        addPreferencesFromResource(R.xml.preferences_storage_and_media);

        // Clicking never changes the preference itself; it only opens the confirmation dialog.
        getPreferenceScreen().findPreference("CLEAR_NOW").setOnPreferenceClickListener(preference -> onClearNowClick(preference));

        final ListPreference clearWhenPreference = (ListPreference) getPreferenceScreen().findPreference("CLEAR_WHEN");
        // The lambda captures the typed ListPreference so the handler can read and set its value
        // directly.
        clearWhenPreference.setOnPreferenceChangeListener((preference, newValue) -> onClearWhenChanged(clearWhenPreference, preference, newValue));
    }

    private boolean onClearNowClick(Preference preference) {
        showClearConfirmDialog();
        return false;
    }

    private boolean onClearWhenChanged(ListPreference listPreference, Preference preference, Object newValue) {
        // Comparing with the current value makes re-selecting the same entry a no-op that neither
        // reschedules nor persists.
        String oldValue = listPreference.getValue();
        String newValueString = (String) newValue;
        if (newValueString.equals(oldValue)) return false;
        // The value is set here before scheduling, and returning true afterwards lets the
        // framework store it as well.
        listPreference.setValue(newValueString);
        // Entries "0" and "1" schedule a clean-up every 7 days, and "2" and "3" every day; any
        // other entry is stored but leaves any existing schedule untouched.
        if (newValueString.equals("0") || newValueString.equals("1")) {
            scheduleClearingWorker(TimeUnit.DAYS, 7);
        } else if (newValueString.equals("2") || newValueString.equals("3")) {
            scheduleClearingWorker(TimeUnit.DAYS, 1);
        }
        return true;
    }

    private void scheduleClearingWorker(TimeUnit timeUnit, int interval) {
        Logger.log(TAG, "scheduleClearingWorker: ");
        // The worker receives the unique work name as input, which lets it tell this periodic run
        // apart from the one-time clear.
        Data input = new Data.Builder()
                .putString("clearstorageuid", "VALUE_CLEAR_WHEN")
                .build();

        Constraints constraints = buildConstraints();

        PeriodicWorkRequest clearStorageRequest = new PeriodicWorkRequest.Builder(ClearMediaStorageWorker.class, interval, timeUnit)
                .setInputData(input)
                .setConstraints(constraints)
                .addTag("CLEAR_STORAGE_PERIODIC_TAG")
                .build();

        // A unique name with REPLACE means each new choice cancels the earlier periodic request
        // and starts a new one, so, for example, switching from "0" to "2" moves the interval from
        // 7 days to 1 day.
        WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork("VALUE_CLEAR_WHEN", ExistingPeriodicWorkPolicy.REPLACE, clearStorageRequest);
    }

    private Constraints buildConstraints() {
        // Periodic clean-ups wait until the device is charging and the battery is not low, so runs
        // can be deferred well past the nominal interval.
        Constraints.Builder builder = new Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiresBatteryNotLow(true);
        // setRequiresDeviceIdle is only available from API 23, so older devices drop the idle
        // requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(true);
        }
        return builder.build();
    }

    private void showClearConfirmDialog() {
        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(R.string.confirmation_message)
                .setMessage(R.string.confirmation_delete_internal_media)
                .setPositiveButton(R.string.yes, (dialog, which) -> onClearConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissConfirmDialog(dialog, which))
                .create().show();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        // Confirming only hands off to a background thread; the dialog closes by the builder's
        // default button handling.
        clearStorageInBackground();
    }

    private static void dismissConfirmDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void clearStorageInBackground() {
        // The database count below is a blocking query, so it runs on the app's background
        // executor instead of the main thread.
        App.getInstance().getExecutors().background().execute(() -> clearStorageNow());
    }

    private void clearStorageNow() {
        // Counts events whose files are still being sent; clearing is refused while any remain, so
        // media still in use is not removed.
        int i = App.roomDb.getPwEventDao().countFilesBeingSent();
        Logger.log(TAG, "filesBeingSent: " + i);
        if (i > 0) {
            // Dialogs must be shown on the main thread, so the warning is posted back there from
            // the background thread.
            App.getInstance().getExecutors().mainThread().execute(() -> showFilesBeingSentDialog());
        } else {
            // Unlike the periodic job this request has no constraints, and its unique name with
            // REPLACE means repeated confirmations keep only one pending clear.
            Data input = new Data.Builder()
                    .putString("clearstorageuid", "VALUE_CLEAR_NOW")
                    .build();
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ClearMediaStorageWorker.class)
                    .setInputData(input)
                    .addTag("CLEAR_STORAGE_ONE_TIME_TAG")
                    .build();
            WorkManager.getInstance(App.getInstance()).enqueueUniqueWork("VALUE_CLEAR_NOW", ExistingWorkPolicy.REPLACE, work);
        }
    }

    private static void dismissWarningDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showFilesBeingSentDialog() {
        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(R.string.files_being_sent)
                .setMessage(R.string.files_not_yet_sent)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismissWarningDialog(dialog, which))
                .create().show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.log(TAG, "onPreferenceChange " + preference.getKey() + " newValue=" + newValue.toString());
        if (preference.getKey().equals("STUN_ENABLED") ||
                preference.getKey().equals("STUN_SERVERS") ||
                preference.getKey().equals("QOS_ENABLED") ||
                preference.getKey().equals("WEB_RTC_EC")) {
            // restart pjsua so the changed settings take effect
            final SubSettingsActivity host = (SubSettingsActivity) getActivity();
            // Posted 500 ms later, after this method has returned true and the framework has
            // stored the new value; host is captured before posting, and a null service skips the
            // restart.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PwService pwService = host.getPwService();
                    if (pwService != null) {
                        pwService.restartPjsua(false);
                    }
                }
            }, 500);
            // Returns early, so these keys skip the checks further down.
            return true;
        } else if (preference.getKey().equals("DIALER_INTEGRATION")) {
            Boolean value = (Boolean) newValue;
            // Enables or disables the external call activity component to match the checkbox; the
            // last argument is a flags value passed unchanged to setComponentEnabledSetting.
            getActivity().getApplicationContext().getPackageManager().setComponentEnabledSetting(
                    new ComponentName("com.snetconnect.mobile6", "com.zenvavan.glocomgo.ui.phone.call.ExternalCallIntentHandlerActivity"),
                    value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    1);
            return true;
        } else if (preference.getKey().equals("sipOverMobile")) {
            // Turning the option on, or any change while not on mobile data, starts the service;
            // turning it off while on mobile data removes the accounts, sets a disabled status and
            // posts SipOverMobileDisabledEvent.
            if (!app.isMobileConnected() || Boolean.parseBoolean(newValue.toString())) {
                PwService.moveToStartedState(activity);
            } else {
                PwService pwService = ((SubSettingsActivity) getActivity()).getPwService();
                if (pwService != null) {
                    pwService.deleteAccounts();
                    // The status is only updated when the service is running, but the event below
                    // is posted either way.
                    App.getInstance().settingsManager.setStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
                }

                EventBus.getDefault().post(new SipOverMobileDisabledEvent());
            }
        }
        // These checks sit outside the chain above, so sipOverMobile also falls through them to
        // the final return.
        if (preference.getKey().equals("FORCE_TCP")) {
            EventBus.getDefault().post(new ForceTcpChangedEvent());
        }
        if (preference.getKey().equals("PUSH_NOTIFICATIONS_ENABLED")) {
            App.getInstance().settingsManager.notifyObservers();
        }
        if (preference.getKey().equals("ringtone")) {
            Logger.debug(TAG, "new ringtone: " + newValue.toString());
            String summary = null;
            // An empty value means the silent choice; only a real URI is saved to ringtoneUri, and
            // a URI that resolves to no ringtone gives an empty summary.
            if (newValue.toString().isEmpty()) {
                // cleared silent ringtone
                summary = getString(R.string.prefs_silent);
            } else {
                Uri myUri = Uri.parse(newValue.toString());
                Ringtone picked = RingtoneManager.getRingtone(activity, myUri);
                summary = picked != null ? picked.getTitle(activity) : "";
                prefs.edit().putString("ringtoneUri", myUri.toString()).apply();
            }
            preference.setSummary(summary);
        }

        // Any key not handled above is accepted unchanged.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Logger.log(TAG, "onPreferenceClick key=" + preference.getKey());
        return true;
    }

    private void showCountryDialog() {
        // Not cancelable, so the user must pick a button; Cancel reuses the shared dismiss helper
        // and the positive button opens the country and phone screen.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(R.string.set_country)
                .setMessage(R.string.set_country_to_enable_auto_formatting)
                .setNegativeButton(R.string.cancel, SettingsFragment::dismissConfirmDialog)
                .setPositiveButton(R.string.open_settings, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(CountryAndPhoneActivity.newIntent(getActivity()));
                    }
                })
                .show();

    }

    /**
     * Stores the item under the argument key that onActivityCreated reads, so fragments should be
     * created through this factory.
     */
    public static SettingsFragment newInstance(SettingsItem item) {
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_SETTINGS_ITEM", item);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void authenticateBiometric() {
        // The main executor makes every callback below run on the UI thread, where toasts and the
        // switch can be touched.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                // Errors include the user cancelling the prompt, so a cancel also shows the
                // failure toast and leaves the switch off.
                super.onAuthenticationError(errorCode, errString);
                Logger.log(TAG, "Error authenticating, errCode: " + errorCode);
                Toast.makeText(activity,
                         getString(R.string.biometric_auth_failed), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Logger.log(TAG, "Authentication successful");
                // commit writes synchronously and reports success, so the switch is only checked
                // after the value is stored; setChecked is needed because the change listener
                // vetoed the original toggle.
                if (prefs.edit().putBoolean("BIOMETRIC_AUTHENTICATION", true).commit()) {
                    ((SwitchPreference)findPreference("BIOMETRIC_AUTHENTICATION")).setChecked(true);
                    App.getInstance().biometricPending = true;
                    Toast.makeText(activity,
                         getString(R.string.biometric_successful), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(activity,
                         getString(R.string.biometric_unable_to_turn_on), Toast.LENGTH_SHORT)
                        .show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for a single unrecognised attempt while the prompt stays open, so it is
                // only logged and the user can retry.
                super.onAuthenticationFailed();
                Logger.log(TAG, "Authenticating failed");
            }
        });

        // Device credentials are allowed, so a PIN, pattern or password can stand in for a
        // biometric, and no extra confirmation tap is required after a passive match.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_unlock))
                .setSubtitle(getString(R.string.biometric_prompt_authorization_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();

        // Shows the prompt; the result arrives only through the callbacks above, after
        // onPreferenceChange has already returned.
        biometricPrompt.authenticate(promptInfo);
    }
}
