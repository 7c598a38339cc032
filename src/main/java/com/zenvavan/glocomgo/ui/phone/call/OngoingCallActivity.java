/*
 * Runs the screen for a SIP call in progress. It turns each launch intent into one of three paths:
 * a direct SIP call, showing or answering an existing call, or a server callback request. It then
 * puts OngoingCallFragment or ConferenceFragment into the content container.
 * App.getInstance().pwService must be non-null: onCreate, onStart and onResume each finish the
 * activity when it is missing, first cancelling the notification named in the intent. From onStart
 * to onStop the activity listens on the EventBus and to PwService call-state callbacks, passing
 * most events to whatever fragment sits in the content container. The proximity sensor, active
 * from onResume to onPause, drives a proximity wake lock that onCreate builds by reflection.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.notification.NotificationHelper;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;

import events.BluetoothConnectedEvent;
import events.BluetoothDisconnectedEvent;
import events.FlagHolder;
import events.IpChangeEvent;

import app.util.AppLogger;
import app.util.PermissionUtils;
import app.util.PhoneNumberUtils2;
import app.util.AppUtils;

import calls.CallLogger;

import app.calls.ActiveCallsDialogFragment;
import app.calls.ConferenceFragment;

import events.CallbackResponseEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class OngoingCallActivity extends AppCompatActivity
        implements SensorEventListener, PwService.CallInfoListener {
    private static String TAG = OngoingCallActivity.class.getSimpleName();


    /**
     * Consumed by prepareTabs: while true, with tabs already visible and populated, one refresh is
     * skipped and the flag is reset to false. So setting it from elsewhere suppresses exactly one
     * rebuild.
     */
    public static boolean skipTabRefresh;
    /**
     * Shown by makeCallViaCallback while a callback is being arranged. The callback result
     * handlers dismiss it before finishing or showing their own dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when onSensorChanged acquires the proximity lock. The next onResume then skips
     * focusHeldCall once and clears the flag.
     */
    private boolean skipFocus = false;
    private TabLayout tabLayout;
    private View contentContainer;
    /**
     * Created with the activity, so it posts to the main thread. Its only use is the 2000 ms delay
     * after a CallbackSuccessful event.
     */
    private Handler delayHandler = new Handler();


    private TextView callsCountText;
    private View callsButton;


    /**
     * -1 means no call is bound yet. It is set from the makeCall result or from EXTRA_CALL_ID, and
     * onResume skips all call lookups while it is -1.
     */
    protected int callId = -1;

    //flag to recognize when callback finished - event CallbackSuccessful
    private boolean callbackFinished;
    /**
     * Stays empty until onResume, updateConferenceNumber or a ConferenceUpdatedByNumber event
     * finds a conference. ConferenceFragment and the participant-count title both use it.
     */
    private String conferenceNumber = "";
    /**
     * Holds the number after handleMakingCall normalizes or formats it. startOutgoingCall, the
     * "use callback" dialog button and the permission-result logging all read it, so
     * handleMakingCall must run first.
     */
    private String calleeNumber = "";
    // Wakelock
    private static Method wakeLockReleaseMethod;
    private PowerManager powerManager;
    /**
     * Stays null when reflection fails or the device reports no support for the proximity level.
     * onSensorChanged and onDestroy check for null before touching it.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Tracks whether the proximity lock is currently acquired. The lock is not reference-counted,
     * so this flag is what keeps acquire and release calls paired.
     */
    private boolean proximityLockHeld;
    /**
     * Created at the end of onCreate. onPause removes pendingRunnable from it and then clears both
     * fields.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * True only between onResume and onPause. onCallInfo requires it before re-inviting the single
     * active call.
     */
    private boolean resumed;
    /**
     * Holds the dialog built when focusing a call fails, so onDestroy can dismiss it and it does
     * not outlive the window.
     */
    private AlertDialog errorDialog;
    /**
     * The last intent given to processIntent. onRequestPermissionsResult reads the callee name
     * from it after a denial.
     */
    private Intent pendingIntent;

    /**
     * Runs only when the launch intent carries a "notificationID" extra; -1 is the "absent"
     * default. That notification is then cancelled, because no live call stands behind it.
     */
    private void cancelStaleNotification() {
        if (getIntent() != null && getIntent().getIntExtra("notificationID", -1) != -1) {
            AppLogger.debug(TAG, "CANCEL NON EXISTING CALL");
            // This is a non existing call intent, destroy this failing notification probably.
            int notificationId = getIntent().getIntExtra("notificationID", -1);
            NotificationHelper mNotifHelper = NotificationHelper.getInstance(this);
            mNotifHelper.cancel(notificationId);
        }
    }

    /**
     * Guards both null and an already closed dialog, so the callback handlers can call this in any
     * order.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Brings callId's call back to the foreground. With two or more active calls it asks the
     * service to focus this one. With one or none it re-invites only when callInfo says the call
     * is on local hold; for example, returning to a single held call sends a re-invite, while a
     * call that is not held gets nothing. If counting the active calls fails, an error alert is
     * shown.
     */
    private void focusHeldCall(CallInfo callInfo) {
        try {
            int activeCalls = App.getInstance().pwService.countActiveCalls();
            if (activeCalls > 1) {
                try {
                    App.getInstance().pwService.focusCall(callId);
                } catch (PjSipException e) {
                    // For these two error codes the method returns quietly, with no log and no
                    // dialog. Any other focus error is printed and stored as errorDialog.
                    if (e.getCode() == 171141 || e.getCode() == 70013 ) {
                        return;
                    }
                    e.printStackTrace();
                    errorDialog = AppUtils.createAlertDialog(this,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.couldnt_focus_call) + e.getMessage());
                }
            } else {
                // callInfo is dereferenced only on this branch, where at most one call is active.
                if (callInfo.isLocalHold()) {
                    App.getInstance().pwService.reinviteCall(callId);
                }
            }

        } catch (PjSipException e) {
            AppLogger.warn(TAG, "Error getting groupActive calls: " + e);
            e.printStackTrace();
            AppUtils.showAlertDialog(this,
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.error_getting_active_calls) + e.getMessage());
        }
    }

    /**
     * Reads the chat flag from getIntent(). It returns false when there is no intent or no extra.
     */
    private boolean isFromChat() {
        Intent intent = this.getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(EXTRA_FROM_CHAT, false);
        }
        return false;
    }

    /**
     * Reads the conference flag the same way as isFromChat. The result goes straight to makeCall.
     */
    private boolean isConference() {
        Intent intent = this.getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(EXTRA_IS_CONFERENCE, false);
        }
        return false;
    }

    /**
     * A fragment in the content container can implement this to receive call-recording state
     * changes and recording errors. The two recording event handlers at the end of the class
     * forward to it.
     */
    interface CallRecordingListener {
        void onRecordingStateUpdated(PwEvents.CallRecordingStateUpdatedEvent update);

        void onRecordingError(String message, int code);
    }

    /**
     * The action and extra keys are private, so other code must build intents through the static
     * create... factories. processIntent and handleMakingCall read them back.
     */
    private static final String ACTION_MAKE_CALL =
            "ACTION_MAKE_CALL";
    private static final String ACTION_MAKE_CALL_VIA_CALLBACK =
            "ACTION_MAKE_CALL_VIA_CALLBACK";

    private static final String ACTION_SHOW_ONGOING_CALL =
            "ACTION_SHOW_ONGOING_CALL";

    private static final String EXTRA_CALLEE =
            "EXTRA_CALLEE";

    private static final String EXTRA_CALLEE_NAME =
            "EXTRA_CALLEE_NAME";

    private static final String EXTRA_ANSWER =
            "EXTRA_ANSWER";

    private static final String EXTRA_CALL_ID =
            "EXTRA_CALL_ID";

    private static final String EXTRA_FROM_CHAT =
            "EXTRA_FROM_CHAT";

    private static final String EXTRA_IS_CONFERENCE =
            "EXTRA_IS_CONFERENCE";

    /**
     * Button handlers for the dialogs below; the dialog and which arguments are not used.
     */
    private void finishOnConfirm(final DialogInterface dialog,
                                                 int which) {
        finish();
    }

    /**
     * Starts a callback to calleeNumber, so it depends on handleMakingCall having set that field
     * before the microphone dialog appears.
     */
    private void startCallbackFromDialog(final DialogInterface dialog,
                                                         int which) {
        makeCallViaCallback(calleeNumber);
    }

    private void closeOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void closeOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Builds a call intent. fillNumber=true chooses the callback action, which handleMakingCall
     * sends to callback or failure and never to SIP; false lets handleMakingCall choose. The
     * callee is saved as the profile's last dialed number now, when the intent is built, even if
     * no call is placed later.
     */
    public static Intent createMakeCallIntent(Context context,
                                              String callee, String calleeName,
                                              boolean fillNumber,
                                              boolean isConference) {

        Intent intent = new Intent(context, OngoingCallActivity.class);
        if(fillNumber) {
            intent.setAction(ACTION_MAKE_CALL_VIA_CALLBACK);
        } else {
            intent.setAction(ACTION_MAKE_CALL);
        }
        intent.putExtra(EXTRA_CALLEE, callee);
        intent.putExtra(EXTRA_CALLEE_NAME, calleeName);
        intent.putExtra(EXTRA_IS_CONFERENCE, isConference);

        App.getInstance().profile.setLastDialedCallee(callee);

        return intent;
    }

    /**
     * Same as a plain make-call intent but never a conference, and marked as from chat;
     * startOutgoingCall passes that mark to makeCall.
     */
    public static Intent createChatCallIntent(Context context, String callee,
                                              String calleeName,
                                              boolean fillNumber) {
        Intent intent = createMakeCallIntent(context, callee, calleeName,
                fillNumber, false);
        intent.putExtra(EXTRA_FROM_CHAT, true);
        return intent;
    }

    /**
     * Asks the server to ring the user's own phone. The content is hidden so only the progress
     * dialog shows. Both the profile phone number and the country code must be set; if either is
     * empty, the settings dialog appears instead. The request goes out as an InitiateCallback
     * event, and the result returns through the CallbackSuccessful, AsyncRequestStatus and
     * CallbackResponseEvent handlers, which dismiss the dialog.
     */
    private void makeCallViaCallback(String number) {

        AppLogger.debug(TAG, "makeCallViaCallback number=" + number);
        contentContainer.setVisibility(View.INVISIBLE);

        boolean callbackNumberEmpty =
                TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber());
        boolean countryEmpty =
                TextUtils.isEmpty(App.getInstance().profile.getCountryCode());

        if (callbackNumberEmpty || countryEmpty) {
            showSettingsRequired();
        } else {
            progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
            // Back and outside taps cannot close the dialog, so the Cancel button, which finishes
            // the activity, is the only way out.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.arranging_callback));
            progressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            progressDialog.show();
            EventBus.getDefault().post(new PwEvents.InitiateCallback(number));
        }
    }

    /**
     * Places the SIP call and binds the screen to the call id it returns. If the service is gone,
     * it updates the call count, cancels the stale notification and finishes. A PjSipException
     * shows an error dialog whose OK finishes; callId keeps its previous value.
     */
    private void startOutgoingCall() {
        try {
            PwService pwService = App.getInstance().pwService;
            if (pwService != null) {
                boolean fromChat = isFromChat();
                boolean isConference = isConference();
                callId = App.getInstance().pwService.makeCall(calleeNumber,
                        fromChat, isConference);

                // A plain commit here, because this runs from onCreate, onNewIntent or a
                // permission result while the activity state is still valid.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_ongoing_call_content, OngoingCallFragment.newInstance(callId))
                        .commit();
            } else {
                updateCallsCount();
                cancelStaleNotification();
                finish();
            }
        } catch (PjSipException e) {
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialog);
            dialog
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.error_making_call_,
                            e.getMessage()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Three cases. If the permission is marked permanently denied, it offers callback instead. If
     * Android wants a rationale, it explains before asking. Otherwise it asks directly. Request
     * code 101 must match the case in onRequestPermissionsResult.
     */
    private void requestRecordAudioPermission() {
        if (PermissionUtils.isPermanentlyDenied(this,
                Manifest.permission.RECORD_AUDIO)) {
            showMicrophoneRationale();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            showPermissionRationale(getString(R.string.
                    rationale_record_audio_,
                    getString(R.string.app_name)));
        } else {
            // Microphone permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    101);
        }
    }



    /**
     * Shows the two tabs, Call and Participants. The first call builds them and attaches the
     * selection listener. Later calls select tab 0 and refresh the participant count. Nothing here
     * removes tabs once they exist, so the listener is attached only once.
     */
    private void prepareTabs(){
        AppLogger.debug(TAG, "perpareTabs: Preparing tabs");
        // This early exit needs the tabs to be visible and non-empty. On a first build the flag is
        // left untouched.
        if(skipTabRefresh && tabLayout != null && tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
            AppLogger.debug(TAG, "perpareTabs: DON'T UPDATE TABS");
            skipTabRefresh = false;
            return;
        }
        tabLayout.setVisibility(View.VISIBLE);
        if(tabLayout.getTabCount() > 0) {
            // Selecting tab 0 fires onTabSelected only if the participants tab was selected
            // before; that swaps the call fragment back in.
            tabLayout.getTabAt(0).select();
            if(this.conferenceNumber != null && this.conferenceNumber != "") {
                Conference conference = App.getInstance().contactsStore.getConferenceByNumber(conferenceNumber);
                if(conference != null) {
                    updateParticipantsTabTitle(conference.getParticipants().size());
                }
            }

        } else {
            tabLayout.removeAllTabs();
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call));
            String tabTitle;
            tabTitle = getString(R.string.participants);
            if(this.conferenceNumber != null && this.conferenceNumber != "") {
                Conference conference = App.getInstance().contactsStore.getConferenceByNumber(conferenceNumber);
                if(conference != null) {
                    // The title carries the count, for example a conference with 3 participants
                    // gets the participants_ string formatted with 3.
                    tabTitle = getString(R.string.participants_, conference.getParticipants().size());
                }
            }
            tabLayout.addTab(tabLayout.newTab().setText(tabTitle));
            AppUtils.configureTabFont(tabLayout, App.getInstance().regularTypeface);
            // TabLayout selects the first tab added to an empty layout on its own, and the
            // listener is attached after both tabs exist. So building the tabs does not replace
            // the current fragment; only a later user or code selection does.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_ongoing_call_content, OngoingCallFragment.newInstance(callId))
                                .commitAllowingStateLoss();
                    }
                    else{
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_ongoing_call_content, ConferenceFragment.newInstance(conferenceNumber, callId))
                                .commitAllowingStateLoss();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });
        }
    }
    /**
     * Shown just before handleMakingCall finishes a failed callback request. Offline, the message
     * asks the user to check the network; online without a profile phone number, it reports that
     * the callback failed.
     */
    private void showCallbackResult(boolean networkOnline) {
        String toastMessage = "";
        if (!networkOnline) {
            toastMessage = getString(R.string.check_network_connection);
        } else {
            if (App.getInstance().profile.getPhoneNumber().isEmpty()) {
                toastMessage = getString(R.string.callback_failed);
            }
        }
        Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the intent, then acts on its action. ACTION_SHOW_ONGOING_CALL restores an existing
     * call and answers it first when EXTRA_ANSWER is set. The two make-call actions go to
     * handleMakingCall. A null or unknown action only stores the intent.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        this.pendingIntent = intent;
        AppLogger.debug(TAG, "processIntent action=" + action);

        if(action != null && action.equals(ACTION_SHOW_ONGOING_CALL)) {
            // Becomes -1 when the extra is missing; the fragment is then created with -1.
            callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
            AppLogger.info(TAG, "should restore session " + callId);
            boolean answer = intent.getBooleanExtra(EXTRA_ANSWER, false);
            PwService pwService = App.getInstance().pwService;
            if (answer && pwService != null) {
                try {
                    // An answer failure is only printed. The call fragment is still shown for the
                    // id.
                    pwService.answerCall(callId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_ongoing_call_content, OngoingCallFragment.newInstance(callId))
                    .commit();
        }

        if(action != null &&
                (action.equals(ACTION_MAKE_CALL) ||
                        action.equals(ACTION_MAKE_CALL_VIA_CALLBACK))) {
            handleMakingCall(intent);
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward, and the intent then arrives through
     * onNewIntent instead of creating a second screen. EXTRA_ANSWER makes processIntent answer the
     * call before showing it.
     */
    public static Intent createAnswerCallIntent(Context context, int callId) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.setAction(ACTION_SHOW_ONGOING_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.putExtra(EXTRA_ANSWER, true);
        return intent;
    }

    /**
     * The same as the answer intent but without EXTRA_ANSWER, so an existing call is only shown.
     */
    public static Intent createShowCallIntent(Context context, int callId) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.setAction(ACTION_SHOW_ONGOING_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    /**
     * Prepares calleeNumber and picks a path. With AUTO_NUMBER_FORMATTING on, a number longer than
     * the extension that does not start with "*" and is valid for the profile country is formatted
     * with the PBX country prefix; for example, extension "101" with "5551234" qualifies, while
     * "*72" or "1234" are only normalized. Then, in order: a dry run, a forced-callback action, a
     * callback preference, a SIP call, a callback fallback, and finally failure.
     */
    protected void handleMakingCall(Intent intent) {
        AppLogger.debug(TAG, "handleMakingCall");
        String action = intent.getAction();
        calleeNumber = intent.getStringExtra(EXTRA_CALLEE);
        String calleeName = intent.getStringExtra(EXTRA_CALLEE_NAME);

        if(App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
            boolean formatNumber =
                    calleeNumber.length() > App.getInstance().profile.getExtension().length()
                            && !calleeNumber.startsWith("*");
            if(formatNumber && PhoneNumberUtils2.isValidNumber(calleeNumber, App.getInstance().profile.getCountryCode())) {
                // With a prefix of 0, a valid number is left exactly as dialed, neither formatted
                // nor normalized.
                if(App.getInstance().profile.getPbxCountryPrefix() != 0) {
                    calleeNumber = PhoneNumberUtils2.formatNumber(calleeNumber, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getPbxCountryPrefix());
                }
                AppLogger.info(TAG, "Formatted number: " + calleeNumber);
            } else {
                calleeNumber = PhoneNumberUtils2.normalizeNumber(calleeNumber);
            }
        } else {
            calleeNumber = PhoneNumberUtils2.normalizeNumber(calleeNumber);
        }

        // In dry-run mode the dialog shows the raw and the processed number, and its OK finishes
        // without calling or logging.
        boolean dryRun = App.getInstance().prefs.getBoolean("CALLS_DRY_RUN", false);
        if(dryRun) {
            showDialedNumberDialog(intent.getStringExtra(EXTRA_CALLEE), calleeNumber);
            return;
        }

        boolean isSipRegistered = App.getInstance().settingsManagerQ.isSipRegistered();
        boolean isNetworkOnline = App.getInstance().settingsManagerQ.isNetworkAvailable();
        boolean useCallbackAlways = App.getInstance().prefs.getBoolean("useCallbackAlways", false);

        // A forced-callback intent never falls back to SIP. It needs the network and a profile
        // phone number, or it reports why it failed and finishes.
        if (action.equals(ACTION_MAKE_CALL_VIA_CALLBACK)) {
            if (isNetworkOnline && !App.getInstance().profile.getPhoneNumber().isEmpty()) {
                CallLogger.getInstance().logIncomingCall(calleeNumber, calleeName, 0L);
                makeCallViaCallback(calleeNumber);
            } else {
                showCallbackResult(isNetworkOnline);
                finish();
            }
        } else {
            // A callback wins over SIP only when the network is up, useCallbackAlways is set and a
            // phone number exists.
            if (isNetworkOnline && useCallbackAlways && !App.getInstance().profile.getPhoneNumber().isEmpty()) {
                CallLogger.getInstance().logIncomingCall(calleeNumber, calleeName, 0L);
                makeCallViaCallback(calleeNumber);
            } else {
                if (isSipRegistered) {
                    AppLogger.info(TAG, "should call " + calleeNumber);
                    // Without RECORD_AUDIO the call is deferred. onRequestPermissionsResult calls
                    // startOutgoingCall once the permission is granted.
                    if (PermissionUtils.hasPermission( this,
                            Manifest.permission.RECORD_AUDIO)) {
                        startOutgoingCall();
                    } else {
                        requestRecordAudioPermission();
                    }
                } else if (App.getInstance().connectionStatus.isCallbackAvailable()) {
                    CallLogger.getInstance().logIncomingCall(calleeNumber, calleeName, 0L);
                    makeCallViaCallback(calleeNumber);
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.cant_make_call_without_network,
                            android.widget.Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes, is the only exit.
     */
    private void showDialedNumberDialog(String dialedNumber, String appendedNumber) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.dialed_number)
                .setMessage(getString(R.string.dialed_number_, dialedNumber, appendedNumber))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Called when a call is to be made but the necessary microphone
     * permission has not been granted; offers to use callback instead.
     */
    private void showMicrophoneRationale() {
        // The dialog stays cancelable. Dismissing it by back or an outside tap runs neither
        // handler, and the activity stays open with its content hidden only if callback was
        // already started.
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this, R.style.AlertDialog);
        dialog
                .setTitle(R.string.permission_needed)
                .setMessage(getString(R.string.rationale_make_call_microphone,
                        getString(R.string.app_name)))
                .setPositiveButton(R.string.use_callback,
                        (dlg, which) -> startCallbackFromDialog(dlg, which))
                .setNegativeButton(R.string.cancel,
                        (dlg, which) -> closeOnCancel(dlg, which))
                .show();
    }

    /**
     * OK asks for RECORD_AUDIO again with code 101, which leads back into
     * onRequestPermissionsResult; Cancel finishes.
     */
    private void showPermissionRationale(final String permissionRationale) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialog);

        dialog
                .setTitle(R.string.permission_needed)
                .setMessage(permissionRationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(OngoingCallActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                101);
                    }
                })
                .setNegativeButton(R.string.cancel,
                        (dlg, which) -> closeOnDismiss(dlg, which))
                .show();
    }

    /**
     * Either button finishes this activity. Open settings first starts CountryAndPhoneActivity, so
     * the user has to dial again afterwards.
     */
    private void showSettingsRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder
                .setTitle(R.string.settings)
                .setMessage(R.string.country_or_phone_number_not_set)
                .setPositiveButton(R.string.open_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                startActivity(new Intent(OngoingCallActivity.this, CountryAndPhoneActivity.class));
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                finish();
                            }
                        }).show();
    }

    /**
     * Shows the active-calls button only when the service reports two or more calls, for example 3
     * calls give a visible button with the calls_ text formatted with 3. The count text is updated
     * at any size, and the click listener opens ActiveCallsDialogFragment for one call or more. If
     * the service is gone, the button is hidden.
     */
    private void updateCallsCount() {
        if (App.getInstance().pwService != null) {
            try {
                List<CallInfo> callInfoList = App.getInstance().pwService.getCalls();
                callsButton.setVisibility(callInfoList.size() >= 2 ? View.VISIBLE : View.GONE);
                callsCountText.setText(getString(R.string.calls_, callInfoList.size()));
                if (callInfoList.size() == 1) {
                    callsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ActiveCallsDialogFragment().show(getSupportFragmentManager(), ActiveCallsDialogFragment.TAG);
                        }
                    });
                } else if (callInfoList.size() > 1) {
                    callsCountText.setVisibility(View.VISIBLE);
                    callsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ActiveCallsDialogFragment().show(getSupportFragmentManager(), ActiveCallsDialogFragment.TAG);
                        }
                    });
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            callsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Public way to switch the tabs to a given conference; prepareTabs rebuilds or refreshes them
     * right away.
     */
    public void updateConferenceNumber(String conferenceNumber) {
        this.conferenceNumber = conferenceNumber;
        prepareTabs();
    }

    /**
     * Back opens the main screen and closes this one. Nothing here hangs up the call.
     */
    @Override
    public void onBackPressed() {
        AppLogger.debug(TAG, "onBackPressed");
        startActivity(MainActivity.createLaunchIntent(this));
        finish();
    }

    /**
     * Wraps the base context for the app's locale, so getString calls in this activity resolve in
     * that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Order matters. The service check runs before any view is inflated, the views and proximity
     * setup come before processIntent, and processIntent runs last because it uses
     * contentContainer and the fragment container.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "onCreate called");

        if (App.getInstance().pwService == null) {
            AppLogger.error(TAG, "PwService not running, exit");
            // This is a non existing call intent, destroy this failing notification.
            cancelStaleNotification();
            finish();
            return;
        }

        // These flags let the call screen wake the device and show over the lock screen, and keep
        // the screen on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_ongoing_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        // Enable Up button.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentContainer = findViewById(R.id.activity_ongoing_call_content);
        tabLayout = findViewById(R.id.activity_ongoing_call_tabs);
        // The tabs stay hidden until onResume or an event links the call to a conference.
        tabLayout.setVisibility(View.GONE);

        callsCountText = (TextView) findViewById(R.id.activity_main_calls_count);
        callsButton = findViewById(R.id.activity_main_calls_fab);
        callsButton.setVisibility(View.GONE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Get wakelock using reflection for compatibility between
        // platform versions.
        boolean isWakeLockSupported;
        try {
            int proximityScreenLock = PowerManager.class.getClass().
                getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").
                    getInt(null);
        } catch (Throwable t) {
        }
        powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        // Reads the proximity wake-lock level by reflection as a static field. Any failure here or
        // in the support check lands in the catch below and leaves proximityWakeLock null, which
        // turns proximity handling off.
        try {
            // Get a proximity lock
            Field f = PowerManager.class.getDeclaredField(
                "PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) f.get(null);

            // We have to check if this flag is really supported in this
            // phone
            if (Build.VERSION.SDK_INT >= 17) {
                isWakeLockSupported =
                    (Boolean) powerManager.getClass().
                        getDeclaredMethod("isWakeLockLevelSupported",
                            int.class).
                            invoke(powerManager,
                                PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                AppLogger.debug(TAG, "Use 4.2 detection way for proximity " +
                                    "sensor detection. Result is " +
                                    isWakeLockSupported);
            } else {
                int proximity = (Integer) powerManager.getClass().
                    getDeclaredMethod("getSupportedWakeLockFlags").
                        invoke(powerManager);
                AppLogger.debug(TAG, "Proxmity flags supported : " + proximity);

                isWakeLockSupported = (0 != (proximity &
                    PROXIMITY_SCREEN_OFF_WAKE_LOCK));
            }
            if (isWakeLockSupported) {
                AppLogger.debug(TAG, "We can use native screen locker");
                proximityWakeLock = powerManager.newWakeLock(
                    PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "com.example.phone.CallProximityLock");
                // Not reference-counted, so one release undoes any number of acquires;
                // proximityLockHeld keeps the calls paired.
                proximityWakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "Impossible to get power manager supported "
                                + "wake lock flags ");
        }

        // The Method is static, so one successful lookup serves later instances. It needs
        // proximityWakeLock; when that is null, the exception is caught, the field stays null, and
        // the next onCreate tries again.
        if (wakeLockReleaseMethod == null) {
            try {
                wakeLockReleaseMethod = proximityWakeLock.getClass().
                        getDeclaredMethod("release", int.class);
            } catch (Exception e) {
                AppLogger.debug(TAG, "Impossible to get power manager release "
                                    + "with it");
            }
        }
        handler = new Handler();

        // Cleared before processIntent so a callback started from this intent starts in the
        // unfinished state.
        callbackFinished = false;
        processIntent(getIntent());
    }

    /**
     * Dismisses any pending focus-error dialog and releases a held proximity lock, so the screen
     * is not left off after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (proximityWakeLock != null && proximityLockHeld) {
            proximityWakeLock.release();
            proximityLockHeld = false;
        }
        super.onDestroy();
    }

    /**
     * Waits 2000 ms, then closes the progress dialog, confirms the callback and finishes. The wait
     * is skipped entirely if callbackFinished is already true when the runnable runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallbackSuccessful event) {
        AppLogger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callbackFinished) return;
                dismissProgressDialog();

                Toast.makeText(OngoingCallActivity.this, R.string.callback_arranged, Toast.LENGTH_LONG).show();

                finish();
            }
        }, 2000);
    }

    /**
     * Only logs the key code and event; handling is left to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.debug("KeyCode", "" + keyCode);
        AppLogger.debug("KeyEvent", "" + event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intents built with REORDER_TO_FRONT arrive here. processIntent gets the new intent, but
     * getIntent() still returns the one that created the activity, because setIntent is not
     * called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.debug(TAG, "onNewIntent");
        processIntent(intent);
    }

    /**
     * The Up button only finishes, unlike back, which also opens the main screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancels any pending runnable and stops sensor updates, so the proximity lock is not toggled
     * while the screen is hidden. It also clears resumed, which blocks re-invites in onCallInfo.
     */
    @Override
    public void onPause() {
        resumed = false;
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        super.onPause();
        AppLogger.info(TAG, "onPause called");

        // Release change listener
        sensorManager.unregisterListener(this);
    }

    /**
     * Handles request 101. A grant starts the SIP call. A denial without a rationale stores the
     * "don't ask again record audio" flag and offers callback; a denial with a rationale explains
     * and asks again. An empty result array shows neither dialog. On any non-grant, the callee is
     * logged when the pending intent has a name.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.debug(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission not granted. Show a rationale and
                    // offer to use callback.
                    if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_DENIED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.RECORD_AUDIO)) {
                            PermissionUtils.saveFlag(
                                this, "don't ask again record audio", true);
                            showMicrophoneRationale();
                        } else {
                            showPermissionRationale(getString(R.string.
                                rationale_record_audio_,
                                    getString(R.string.app_name)));
                        }
                    }

                    if (pendingIntent != null) {
                        String calleeName =
                            pendingIntent.getStringExtra(EXTRA_CALLEE_NAME);
                        if (calleeName != null) {
                            CallLogger.getInstance().logIncomingCall(calleeNumber, calleeName, 0L);
                        }
                    }
                } else {
                    startOutgoingCall();
                }
                break;
        }
    }

    /**
     * After the service check, starts the proximity sensor and, if a call is bound, focuses it. It
     * then looks for a conference, first by the SIP user in the remote info and then through
     * presenceStore by the SIP Call-ID. updateCallsCount runs at the end, even when the call
     * lookup failed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (App.getInstance().pwService == null) {
            AppLogger.error(TAG, "PwService not running, exit from onResume");
            // This is a non existing call intent, destroy this failing notification.
            updateCallsCount();
            cancelStaleNotification();
            finish();
            return;
        }

        AppLogger.info(TAG, "onResume called");


        AppLogger.info(TAG, "CALLSSIPTOUID: " + App.getInstance().presenceStore.getSipCallIdsToUid());
        AppLogger.info(TAG, "Calls:" + App.getInstance().presenceStore.getCalls());

        resumed = true;
        // Register change listener
        sensorManager.registerListener(this, proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL);

        if (callId != -1) {
            try {
                CallInfo callInfo = App.getInstance().pwService.getCallInfo(callId);

                // Focusing is skipped while the phone reports a GSM call, as the log line below
                // says.
                if (!App.getInstance().pwService.isPhoneInCall()) {
                    // Skip focusing once after the proximity lock was acquired
                    if (!skipFocus) {
                        focusHeldCall(callInfo);
                    } else {
                        skipFocus = false;
                    }
                } else {
                    AppLogger.warn(TAG, "Not focusing SIP call, GSM call is in progress");
                }

                AppLogger.debug(TAG, "Trying to find conference by number(ri): "+AppUtils.extractSipUser(callInfo.getRemoteInfo()));
                // The remote SIP user is used as the conference number. A match stores its number
                // and shows the tabs.
                Conference conference = App.getInstance().contactsStore.getConferenceByNumber(AppUtils.extractSipUser(callInfo.getRemoteInfo()));
                if (conference != null) {
                    AppLogger.debug(TAG, "Found conference by number ");
                    conferenceNumber = conference.getNumber();

                    prepareTabs();

                } else {
                    // The tabs are hidden first and shown again only if the Call-ID lookup below
                    // finds a conference.
                    tabLayout.setVisibility(View.GONE);
                    //here we try to get group by callSipCallId
                    String SipCallId = "";
                    try {
                        CallInfo callInfo_ = App.getInstance().pwService.getCallInfo(callId);
                        AppLogger.debug(TAG, "callInfo: "+callInfo_);
                        SipCallId = callInfo_.getCallId();
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }

                    if(SipCallId != null) {
                        Call call = App.getInstance().presenceStore.getCall(SipCallId);
                        AppLogger.debug(TAG, "onResume: call by sip ID is: "+ call);
                        if(call == null)
                            AppLogger.debug(TAG, "CAll is NULL should not happen. Calls in call manager are: "+App.getInstance().presenceStore.getCalls());

                        // conference is still null on this path, so only a call flagged as
                        // conference can set it; other calls just log the known conferences.
                        if(call != null && call.isConference()) {
                            conference = App.getInstance().contactsStore.getConferenceByNumber(call.getConferenceNumber());
                        } else if(call != null) {
                            AppLogger.warn(TAG, "onResume: dynamic conferences"+App.getInstance().contactsStore.getDynamicConferences());
                            AppLogger.warn(TAG, "onResume: static conferences"+App.getInstance().contactsStore.getStaticConferences());
                        }
                        if(conference != null) {
                            conferenceNumber = conference.getNumber();
                            AppLogger.debug(TAG,"onResume: CONFERENCE IS NOT NULL, CALLING PREPARE TABS :"+conference);
                            prepareTabs();
                        }
                    }
                }
            } catch (PjSipException e) {
                AppLogger.warn(TAG, "Error getting call info: " + e);
                e.printStackTrace();
            }
        }

        updateCallsCount();
    }

    /**
     * Reacts only while the PROXIMITY_CONTROLS_SCREEN preference is on; it defaults to true. A
     * reading below 1 counts as near, so 0 acquires the lock and 5 releases it. Acquiring also
     * sets skipFocus for the next onResume.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!App.getInstance().prefs.getBoolean("PROXIMITY_CONTROLS_SCREEN", true)) {
            return;
        }
        boolean screenOff = event.values[0] < 1;

        // Handle native support
        if (screenOff) {
            // Phone has been put on an ear
            if (proximityWakeLock != null && !proximityLockHeld) {
                proximityWakeLock.acquire();
                skipFocus = true;
                proximityLockHeld = true;
            }
        } else {
            // Phone has been moved away from the ear
            if (proximityWakeLock != null && proximityLockHeld) {
                proximityWakeLock.release();
                proximityLockHeld = false;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Checks the service again because it can stop between onCreate and onStart, then registers
     * for EventBus events and call-state callbacks. onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (App.getInstance().pwService == null) {
            AppLogger.error(TAG, "PwService not running, exit");
            // This is a non existing call intent, destroy this failing notification.
            cancelStaleNotification();
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        App.getInstance().pwService.registerCallStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLogger.info(TAG, "onStop called");

        EventBus.getDefault().unregister(this);
        // The service may be gone by now, so the listener is removed only if it still exists.
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }
    }

    /**
     * Sends a call-state change to the fragment in the content container. The call and conference
     * fragments handle it themselves. With neither present, exactly one active call and a resumed
     * activity, the current call is re-invited. ActiveCallsDialogFragment refreshes only when that
     * re-invite case does not apply. activeCalls stays 0 when counting throws or the service is
     * null.
     */
    @Override
    public void onCallInfo(CallInfo callInfo) {
        AppLogger.debug(TAG, "onCallStateChanged " + callInfo);

        int activeCalls = 0;
        try {
            activeCalls = App.getInstance().pwService.countActiveCalls();
        } catch (PjSipException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        AppLogger.debug(TAG, "activeCalls=" + activeCalls + " isResumed=" + resumed);

        callInfo.getLastStatus();
        Fragment ongoingCallFragment =
                getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment instanceof OngoingCallFragment) {
            ((OngoingCallFragment) ongoingCallFragment).onCallStateChanged(callInfo);
        } else if(ongoingCallFragment instanceof ConferenceFragment) {
            ((ConferenceFragment) ongoingCallFragment).onCallStateChanged(callInfo);
        } else if ((activeCalls == 1) && resumed) {
            try {
                App.getInstance().pwService.reinviteCurrentCall();
            } catch (PjSipException e) {
                e.printStackTrace();
                AppUtils.showAlertDialog(this,
                        getString(R.string.error),
                        getString(R.string.reinvite_error_, e.getMessage()));
            }
        } else if(ongoingCallFragment instanceof ActiveCallsDialogFragment) {
            // if call stated changed, we should update dialog list
            ((ActiveCallsDialogFragment) ongoingCallFragment).updateActiveCalls();
        }
    }

    /**
     * Does nothing unless the participants tab, index 1, exists.
     */
    public void updateParticipantsTabTitle(int numberOfParticipants) {
        if(tabLayout != null && tabLayout.getTabCount() > 1)
            tabLayout.getTabAt(1).setText(getString(R.string.participants_, numberOfParticipants));
    }

    /**
     * Reports the result of adding contacts to the call: a toast on success, otherwise an alert
     * with the error code and message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCallResponse event) {
        AppLogger.debug(TAG, "onEvent " + event);
        if(event.isSuccessful()) {
            Toast.makeText(this, R.string.contacts_invited, Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.showAlertDialog(this,
                    getString(R.string.error),
                    getString(R.string.error_with_code_, event.getErrorCode(), event.getErrorMessage()));
        }
    }

    /**
     * Logs only; conference changes reach the tabs through the participant and by-number events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);
    }

    /**
     * Only OngoingCallFragment receives call updates; the event is dropped while the participants
     * view is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallUpdatedEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);

        Fragment ongoingCallFragment = getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment != null && ongoingCallFragment instanceof OngoingCallFragment) {
            ((OngoingCallFragment) ongoingCallFragment).onCallUpdated(event);
        }
    }

    /**
     * Reacts only to the "ACTION_CALLBACK" request. While the progress dialog is open, its text
     * becomes the reported reason plus "...". State 4 is handled as completion, with a success
     * toast and finish; state 5 as failure, with a dialog whose OK finishes. Other states only
     * update the text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AsyncRequestStatus event) {
        AppLogger.debug(TAG, "onEvent AsyncRequestStatus: " + event);
        if(event.getAction().equals("ACTION_CALLBACK")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(event.getReason()+"...");
            }
            if (event.getState() == 4) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(this, R.string.callback_completed_successfully, Toast.LENGTH_SHORT).show();
                finish();
            }
            if (event.getState() == 5) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                new AlertDialog.Builder(this, R.style.AlertDialog)
                        .setTitle(R.string.callback_status)
                        .setMessage(getString(R.string.callback_failed_, event.getReason()))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }



    /**
     * Success is ignored here; completion comes through the status and success events. On failure
     * the progress dialog closes and a non-cancelable dialog explains. Code 178 gets a
     * callback-disabled message, a message containing "virtual method" gets a connectivity hint,
     * and any other message is shown as is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallbackResponseEvent response) {
        AppLogger.debug(TAG, "onEvent CallbackResp: " + response);
        if (response.isSuccessful() == true) { //true is success
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String errorMessage = "";
        if(response.getErrorCode() == 178) {
            errorMessage = getString(R.string.callback_is_disabled);
        } else if(response.getErrorMessage() != null) {
            if(response.getErrorMessage().contains("virtual method")) {
                errorMessage = getString(R.string.couldnt_connect_check_network);
            } else {
                errorMessage = response.getErrorMessage();
            }
        }
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback_status)
                .setMessage(getString(R.string.callback_failed_, errorMessage))
                .setPositiveButton(R.string.ok,
                        (dialog, which) -> finishOnConfirm(dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Telephony state strings posted on the bus; any of the three makes the call fragment recheck
     * the phone call state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String command) {
        AppLogger.debug(TAG, "onEvent " + command);
        if (command.equals("CALL_STATE_IDLE") ||
            command.equals("CALL_STATE_RINGING") ||
            command.equals("CALL_STATE_OFFHOOK")) {
            Fragment ongoingCallFragment =
                    getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
            if (ongoingCallFragment != null && ongoingCallFragment instanceof OngoingCallFragment) {
                ((OngoingCallFragment)ongoingCallFragment).onPhoneCallStateChanged();
            }
        }
    }

    /**
     * Updates the participant count only when the event's uid is the current conference's. The tab
     * font is reapplied on every event, matching or not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);
        Conference conference = App.getInstance().contactsStore.getConferenceByNumber(conferenceNumber);
        AppLogger.debug(TAG, "conf="+conference);
        if(conference != null && conference.getUid().equals(event.getUid())) {
            String participantsTitle = getString(R.string.participants_, conference.getParticipants().size());
            tabLayout.getTabAt(1).setText(participantsTitle);
        }
        AppUtils.configureTabFont(tabLayout, App.getInstance().regularTypeface);
    }

    /**
     * Recounts the calls 500 ms after a call ends. Posting through the button runs the recount on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.CallEndedEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);
        callsButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCallsCount();
            }
        }, 500);
    }

    /**
     * Network address changes go to the call fragment only; other content ignores them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangeEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);
        Fragment ongoingCallFragment =
                getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment != null && ongoingCallFragment instanceof OngoingCallFragment) {
            ((OngoingCallFragment)ongoingCallFragment).onIpChanged(event);
        }
    }

    /**
     * Network state flags go to the call fragment only, like IP changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlagHolder event) {
        AppLogger.debug(TAG, "onEvent " + event);
        Fragment ongoingCallFragment =
                getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment != null && ongoingCallFragment instanceof OngoingCallFragment) {
            ((OngoingCallFragment)ongoingCallFragment).onNetworkStateChanged(event);
        }
    }

    /**
     * Always stores the new number, but rebuilds the tabs only while the call view is shown.
     * prepareTabs selects tab 0, so rebuilding from the participants view would switch away from
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ConferenceUpdatedByNumber event) {
        AppLogger.debug(TAG, "onEvent " + event);
        conferenceNumber = event.getNumber();
        Fragment ongoingCallFragment =
                getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment != null && ongoingCallFragment instanceof OngoingCallFragment) {
            prepareTabs();
        }
    }


    /**
     * Connecting and disconnecting both make the call fragment run setupBluetooth again to pick
     * its audio route.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothConnectedEvent e) {
        AppLogger.debug(TAG, "onEvent BluetoothConnected");

        Fragment frag = getSupportFragmentManager().findFragmentById(
                R.id.activity_ongoing_call_content);

        if (frag != null && frag instanceof OngoingCallFragment) {
            ((OngoingCallFragment)frag).setupBluetooth();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothDisconnectedEvent e) {
        AppLogger.debug(TAG, "onEvent BluetoothDisconnected");

        Fragment frag = getSupportFragmentManager().findFragmentById(
                R.id.activity_ongoing_call_content);

        if (frag != null && frag instanceof OngoingCallFragment) {
            ((OngoingCallFragment)frag).setupBluetooth();
        }
    }

    /**
     * Shows the service's error text for a failed add-to-call as a long toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ErrorAddingIntoCall event) {
        AppLogger.debug(TAG, "onEvent " + event);
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Forwarded to any content fragment that implements CallRecordingListener; nothing else
     * reacts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallRecordingStateUpdatedEvent event) {
        AppLogger.debug(TAG, "onEvent " + event);
        Fragment ongoingCallFragment =
                getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
        if (ongoingCallFragment != null &&
            ongoingCallFragment instanceof CallRecordingListener) {
            ((CallRecordingListener)ongoingCallFragment).onRecordingStateUpdated(event);
        }
    }

    /**
     * Acts only on failures. Error code 141 also asks for the enhanced-services check, and then
     * the error goes to a CallRecordingListener fragment if one is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallRecordingResponse event) {
        AppLogger.debug(TAG, "onEvent " + event);
        if (!event.isSuccess()) {
            if (event.getErrorCode() == 141) {
                // Enhanced Services might have disabled we should check it
                EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());
            }
            Fragment ongoingCallFragment =
                    getSupportFragmentManager().findFragmentById(R.id.activity_ongoing_call_content);
            if (ongoingCallFragment != null &&
                ongoingCallFragment instanceof CallRecordingListener) {
                ((CallRecordingListener)ongoingCallFragment).onRecordingError(
                    event.getErrorMessage(), event.getErrorCode());
            }
        }
    }
}
