/*
 * Drives the in-call screen for one SIP call, identified by the pjsip integer id passed in the
 * fragment arguments. After the views are bound, onActivityCreated wires the buttons, loads the
 * CallInfo from the app's pwService and draws name, avatar and timer. onResume, onCallStateChanged
 * and onCallUpdated then redraw the screen as the call moves through its invite states, and finish
 * the host activity once it is disconnected. User actions such as hold, mute, speaker or audio
 * route, keypad, conference invite, transfer, device switch and recording either call pwService
 * directly or post events on the EventBus. Three kinds of call id meet here: the integer callId
 * for pwService, the SIP Call-ID string from CallInfo, and the presence-store call id used in
 * recording, device-switch and add-to-call events.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import app.notification.NotificationHelper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.snetconnect.mobile6.R;

import events.FlagHolder;
import events.IpChangeEvent;
import events.SetBtOn;

import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.PermissionUtils;

import app.contacts.PhoneNumberItem;
import app.contacts4.ContactInfo;
import app.chat.Extension;
import app.calls.DialpadFragment;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuItem;
import app.contextmenu.ContextMenuTitles;
import app.bluetooth.audio.CallAudioRouter;
import ui.callback.CallbackPhoneNumber;

import calls.CallDisplayInfo;
import adapters.ActionListAdapter;
import adapters.ActionSheetAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;
import org.pjsip.media.SrtpInfo;
import org.pjsip.utils.PjSipException;

/**
 * Acts as its own click listener for the call controls, as the dialpad listener for DTMF, and as
 * the recording listener for both the host activity and CallRecordingView. The host is expected to
 * be an OngoingCallActivity, because onCallUpdated casts it to that type for conferences.
 */
public class OngoingCallFragment extends Fragment implements View.OnClickListener, Dialpad.DialpadListener, OngoingCallActivity.CallRecordingListener, CallRecordingView.CallRecordingControlListener {
    public static final String TAG = OngoingCallFragment.class.getSimpleName();

    /**
     * View references are assigned in onCreateView, and the handlers below assume that the view
     * has already been created.
     */
    protected View muteButton;
    protected ImageView avatarView;
    protected Chronometer callTimer;

    protected View holdButton;
    protected View inviteButton;
    protected View hangupButton;
    protected View keypadButton;
    protected View optionsButton;
    protected TextView nameText;
    protected TextView extText;

    /**
     * Starts as a speaker on/off toggle. setupAudioRouteButton turns it into an earpiece, speaker
     * and Bluetooth route picker once the audio router reports a connected device.
     */
    protected IconButton speakerButton;

    /**
     * Banner that onCreateView hides. onNetworkStateChanged shows it while the network is down,
     * and the IP-change checks hide it again.
     */
    private TextView networkChangeInfo;
    private CallRecordingView callRecordingView;
    private View encryptionView;

    /**
     * Set in onAttach and cleared in onDetach. The microphone permission helpers use it as their
     * context.
     */
    private Activity hostActivity;
    /**
     * Last CallInfo fetched from pwService. It is refreshed on resume, on call updates and on
     * recording events, and switchDevice and changeRecordingState read its SIP Call-ID.
     */
    private CallInfo callInfo;
    /**
     * Digits pressed since the last flush. The copy-on-write list lets DtmfSender loop over a
     * stable snapshot even if a digit is added while the loop runs.
     */
    CopyOnWriteArrayList<String> dtmfKeys = new CopyOnWriteArrayList<>();
    OngoingCallFragment.DtmfSender dtmfSender = new OngoingCallFragment.DtmfSender();
    /**
     * Handler bound to the looper of the thread that constructs the fragment. DtmfSender is posted
     * on it with a delay.
     */
    Handler dtmfHandler = new Handler();
    /**
     * Local mute flag. The mute button toggles it, and the delayed pass in onResume resyncs it
     * from the button's selected state.
     */
    boolean muted = false;

    /**
     * Mirrors the router's speakerphone state. showCallUi sets it, and the speaker toggle flips
     * it.
     */
    boolean speakerOn = false;

    /**
     * pjsip integer id of the shown call, with -1 meaning no live call. In that case any button
     * tap only cancels the notification and closes the screen, and onCallStateChanged ignores
     * every further event.
     */
    protected int callId = -1;

    private Runnable uiRunnable;
    private Handler uiHandler;
    /**
     * True once setupAudioRouteButton has run. From then on updateAudioIcon sets the button's
     * icon, and showCallUi stops syncing its selected state.
     */
    private boolean audioRouteReady = false;
    private boolean finishBlocked;
    /**
     * Flipped by the Bluetooth item of the more-options dialog and posted as SetBtOn. It starts
     * false and is never read back from the router.
     */
    private boolean bluetoothEnabled;
    /**
     * Set by the first hangup tap. A second tap while it is set ends all calls at once and closes
     * the screen.
     */
    private boolean forceHangup;

    /**
     * Stays -1 until a recording state arrives. The options sheet offers recording only while this
     * is -1 or 0.
     */
    private int recordingState = -1;
    /**
     * The encryption badge shows only when both this and srtpActive are true. Both are recomputed
     * each time the call reaches the confirmed state.
     */
    private boolean tlsInUse = false;
    private boolean srtpActive = false;

    /**
     * Presence-store call id resolved on the first invite tap and reused afterwards. Every
     * AddToCall event posted from onActivityResult targets it.
     */
    private String parentCallId;

    /**
     * Looks the call up by its SIP Call-ID in the presence store and applies its recording state.
     * If the presence store does not know the call yet, the recording controls are left as they
     * are.
     */
    private void updateRecordingState(String callId) {
        Call call = App.getInstance().presenceStore.getCall(callId);
        if (call == null) {
            return;
        }

        updateRecordingControls(call.getRecordingState());
    }

    /**
     * Redraws the caller details from a CallInfo and stores its id in callId, so later taps act on
     * this call. Without a CallInfo or remote info there is nothing to show, so the notification
     * is cancelled and the activity finished.
     */
    private void showCallUi(CallInfo callInfo) {
        Logger.debug(TAG, "showCallUiFromSession");

        if (callInfo == null || callInfo.getRemoteInfo() == null) {
            Logger.warn(TAG, "callSession or getRemoteInfo null");
            cancelNotification();
            getActivity().finish();
            return;
        }

        callId = callInfo.getId();
        CallDisplayInfo remoteInfo = new CallDisplayInfo(callInfo);

        nameText.setText(remoteInfo.getName());
        extText.setText(remoteInfo.getNumber());

        // When the name and the number are the same string, for example both "201", the second
        // line would only repeat the title, so it is hidden.
        if (Objects.equals(remoteInfo.getName(), remoteInfo.getNumber())) {
            extText.setVisibility(View.GONE);
        }

        if (remoteInfo.getAvatar() != null) {
            // An Integer avatar is a drawable resource id and is set directly. Any other value is
            // handed to ImageLoader as a load source, with the default avatar as placeholder and a
            // circular crop.
            if (remoteInfo.getAvatar() instanceof Integer) {
                avatarView.setImageResource((Integer) remoteInfo.getAvatar());
            } else {
                ImageLoader.with(this)
                        .load(remoteInfo.getAvatar())
                        .placeholder(R.drawable.ic_avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions()
                                .circleCrop())
                        .into(avatarView);
            }
        } else {
            ImageLoader.with(this)
                    .load(R.drawable.ic_avatar)
                    .apply(new RequestOptions()
                            .circleCrop())
                    .into(avatarView);
        }

        // 5: call confirmed
        if (callInfo.getInvState() == 5) {
            // Back-dates the chronometer base by the time already connected. A call connected for
            // 42 seconds therefore shows 00:42 and counts on from there instead of restarting at
            // zero.
            callTimer.setBase(SystemClock.elapsedRealtime() - callInfo.getConnectDuration() * 1000L);
            callTimer.start();
        }

        // Once the button is a route picker its icon shows the route, so the selected state is
        // only synced while the button is still a speaker toggle.
        if (!audioRouteReady) {
            speakerButton.setSelected(CallAudioRouter.getInstance(getContext()).isSpeakerphoneOn());
        }

        muteButton.setSelected(CallAudioRouter.getInstance(getContext()).isMicrophoneMute());
        speakerOn = CallAudioRouter.getInstance(getContext()).isSpeakerphoneOn();
    }

    /**
     * Opens the in-call keypad as its own activity for the given pjsip call id.
     */
    private void openKeypad(int callId) {
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_CALL_ID", callId);
        dialpadFragment.setArguments(args);
        CallKeypadActivity.launch(getContext(), callId);
    }

    /**
     * The order of the three items matters, because onMoreOptionSelected switches on the tapped
     * index: 0 is Bluetooth, 1 is volume and 2 is statistics.
     */
    private void showMoreOptions(int callId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext(), com.snetconnect.mobile6.R.style.AlertDialog);

        dialog.setItems(new CharSequence[]{
                getString(R.string.bluetooth),
                getString(R.string.volume_settings),
                getString(R.string.call_statistics)
        }, (optionsDialog, which) -> onMoreOptionSelected(callId, optionsDialog, which));
        dialog.create().show();
    }

    /**
     * Shared dialog for permission explanations. OK runs okListner, and Cancel only closes the
     * dialog.
     */
    private void showPermissionDialog(String chosenOption, DialogInterface.OnClickListener okListner) {
        new AlertDialog.Builder(getContext(), com.snetconnect.mobile6.R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(chosenOption)
                .setPositiveButton(R.string.ok, okListner)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * This fragment sends 1 to start recording, and 2, 3 and 4 for pause, resume and stop.
     */
    private void startRecording() {
        changeRecordingState(1);
    }

    /**
     * Resolves the presence call id in two steps: the SIP Call-ID is mapped to a key through
     * getCallExtensions, and that key to a call id through getCallIds. It then posts a
     * SwitchDevice with the device type chosen in the dialog. If the first lookup gives nothing,
     * no event is posted and the tap has no effect.
     */
    private void switchDevice(Integer transferType) {
        Logger.debug(TAG, "switchDevice");
        String myCallId = App.getInstance().presenceStore.getCallExtensions().get(callInfo.getCallId());
        if (TextUtils.isEmpty(myCallId)) {
            return;
        }
        String thisCallId = App.getInstance().presenceStore.getCallIds().get(myCallId);

        EventBus.getDefault().post(new PwEvents.SwitchDevice(thisCallId, transferType, null));
    }

    /**
     * Uses the same two-step id lookup as switchDevice, but posts no device type and the chosen
     * callback number as the external target.
     */
    private void switchToGsm(String externalNumber) {
        Logger.debug(TAG, "switchGSM");
        String myCallId = App.getInstance().presenceStore.getCallExtensions().get(callInfo.getCallId());
        if (TextUtils.isEmpty(myCallId)) {
            return;
        }
        String thisCallId = App.getInstance().presenceStore.getCallIds().get(myCallId);
        EventBus.getDefault().post(new PwEvents.SwitchDevice(thisCallId, null, externalNumber));
    }

    @SuppressLint("RestrictedApi")
    private void setupAudioRouteButton() {
        speakerButton.setSelected(false);
        speakerButton.setLabel(getString(R.string.audio));
        speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);
        audioRouteReady = true;

        // Re-applies the Bluetooth route when the router reports it as on.
        if (CallAudioRouter.getInstance(requireContext()).isBluetoothOn()) {
            CallAudioRouter.getInstance(requireContext()).setBluetoothOn(true);
        }

        final String earpiece = getString(R.string.earpiece);
        final String speaker = getString(R.string.speaker);
        final String bluetooth = getString(R.string.bluetooth);

        speakerButton.setOnClickListener(v -> showAudioRouteMenu(earpiece, speaker, bluetooth, v));
    }

    /**
     * Bluetooth gets the icon only while the speaker is off. Speaker on shows the speaker icon
     * whatever btConn says, and neither shows the earpiece. Does nothing until the route picker
     * exists, so the toggle look is left alone.
     */
    private void updateAudioIcon(Boolean btConn, Boolean speakerOn) {
        if (!audioRouteReady) {
            return;
        }

        speakerButton.setSelected(false);

        if (btConn && !speakerOn) {
            speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);
        } else if (speakerOn) {
            speakerButton.setIconResId(R.drawable.ic_speaker_blue);
        } else {
            speakerButton.setIconResId(R.drawable.sht_ic_earpiece);
        }
    }

    /**
     * The badge needs both SRTP media and TLS signalling. Either one alone hides it.
     */
    private void updateEncryptionVisibility(Boolean srtpActive, Boolean tlsInUse) {
        Logger.debug(TAG, "Updating call encryption view visibility. SRTP " + srtpActive + " TLS " + tlsInUse);

        if (srtpActive && tlsInUse) {
            encryptionView.setVisibility(View.VISIBLE);
        } else {
            encryptionView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the state for the options sheet, then maps it to the recording view. 1 shows
     * recording as running, 2 shows it paused, and any other value, including -1 and 0, hides the
     * view. For 1 and 2 the view first receives the instant-recording service flag and the
     * server's hide-recording setting.
     */
    private void updateRecordingControls(int recordingState) {
        this.recordingState = recordingState;

        switch (recordingState) {
            case 1:
                boolean isHideCallRecording =
                        PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("inst_rec");
                callRecordingView.setHideCallRecording(isHideCallRecording,
                        PbxwareConfig.getInstance(getContext()).getAdditionalConfig().getHideCallRecording());
                callRecordingView.resumeRecording();
                break;
            case 2:
                isHideCallRecording = PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("inst_rec");
                callRecordingView.setHideCallRecording(isHideCallRecording,
                        PbxwareConfig.getInstance(getContext()).getAdditionalConfig().getHideCallRecording());
                callRecordingView.pauseRecording();
                break;
            default:
                callRecordingView.hideRecordingView();
                break;
        }
    }

    /**
     * Asks pwService for the SRTP details of callId. A missing service, an exception or a null
     * result all count as SRTP inactive.
     */
    private void loadSrtpState() {
        SrtpInfo srtpInfo = null;

        try {
            if (App.getInstance().pwService != null) {
                SrtpInfo temporary = App.getInstance().pwService.getCallSrtpInfo(callId);
                srtpInfo = temporary;
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        if (srtpInfo != null) {
            srtpActive = srtpInfo.isActive();
        } else {
            srtpActive = false;
        }
        Logger.debug(TAG, "srtpInfo: " + srtpInfo);
    }

    /**
     * TLS counts as in use only when both the local and the remote contact carry transport=TLS,
     * written all upper or all lower case. An empty contact or a null CallInfo counts as no TLS.
     * For example, a local contact ending in ;transport=tls with a remote one ending in
     * ;transport=udp gives tlsInUse false.
     */
    private void updateTlsState(CallInfo callInfo) {
        boolean localTls = false;
        boolean remoteTls = false;

        if (callInfo != null) {
            String localContact = callInfo.getLocalContact();
            String remoteContact = callInfo.getRemoteContact();

            if (!TextUtils.isEmpty(localContact)) {
                localTls = localContact.contains("transport=TLS");
                if (!localTls) {
                    localTls = localContact.contains("transport=tls");
                }
            }

            if (!TextUtils.isEmpty(remoteContact)) {
                remoteTls = remoteContact.contains("transport=TLS");
                if (!remoteTls) {
                    remoteTls = remoteContact.contains("transport=tls");
                }
            }
        }

        tlsInUse = localTls && remoteTls;
        Logger.debug(TAG, "LocalContact TLS=" + localTls + " RemoteContactTLS=" + remoteTls);
        Logger.debug(TAG, "TLS is in use " + tlsInUse);
    }

    /**
     * The host intent may carry the id of the call notification under notificationID, with -1
     * marking its absence. In that case nothing is cancelled.
     */
    private void cancelNotification() {
        if (getActivity().getIntent() != null && getActivity().getIntent().getIntExtra("notificationID", -1) != -1) {
            Logger.debug(TAG, "CANCEL NON EXISTING CALL");
            int notificationID = getActivity().getIntent().getIntExtra("notificationID", -1);
            NotificationHelper.getInstance(getContext()).cancel(notificationID);
        }
    }

    /**
     * Applies an invite state without touching the timer text. States before confirmed lock the
     * call controls, confirmed checks encryption and unlocks them, and disconnected clears callId
     * and the incoming-call entry before closing.
     */
    private void handleInviteState(int invState, int status) {
        switch (invState) {
            case 1: // calling
                disableCallControls();
                break;
            case 3: // early
                disableCallControls();
                break;
            case 4: // connecting
                disableCallControls();
                break;
            case 5: // confirmed
                updateTlsState(callInfo);
                loadSrtpState();
                updateEncryptionVisibility(srtpActive, tlsInUse);
                enableCallControls();
                break;
            case 6: // disconnected
                disableCallControls();
                callId = -1;
                if (App.getInstance().presenceStore.getIncomingCalls().containsKey(callInfo.getCallId())) {
                    App.getInstance().presenceStore.getIncomingCalls().remove(callInfo.getCallId());
                }
                // Status 200, 0 or 487 closes the screen silently. Any other status shows an error
                // dialog, and its OK closes the screen.
                if (status == 200 || status == 0 || status == 487) {
                    requireActivity().finish();
                } else {
                    showCallError(status, callInfo.getLastStatusText());
                }
                break;
        }
    }

    /**
     * Only options, invite and hold depend on the call state. Mute, speaker, keypad and hangup
     * stay usable in every state.
     */
    private void enableCallControls() {
        optionsButton.setEnabled(true);
        inviteButton.setEnabled(true);
        holdButton.setEnabled(true);
    }

    /**
     * Builds a single-choice sheet where OK runs the selected item's action and Cancel closes. If
     * the profile allows device switching, it lists ring-all, softphone, deskphone and mobile app,
     * then appends saved callback numbers. Otherwise it lists only a ring-all item that posts no
     * device type. Ring-all is preselected in both cases, so OK without a change rings all
     * devices.
     */
    private void showSwitchDeviceDialog() {
        Pair<String, ContextMenuDialogFragment.ActionListener> positive =
                new Pair<>(getString(R.string.ok), OngoingCallFragment::onConfirmSwitch);
        Pair<String, ContextMenuDialogFragment.ActionListener> negative =
                new Pair<>(getString(R.string.cancel), OngoingCallFragment::dismissDialog);

        ContextMenuDialogFragment cmDialog =
                new ContextMenuDialogFragment(negative, positive);

        View v = ContextMenuTitles.INSTANCE.callOptionView(requireContext(),
                getString(R.string.switch_device),
                getString(R.string.switch_device_desc));
        cmDialog.setHeaderView(v);

        ContextMenuItem ringAllDevicesMenuItem;
        if (App.getInstance().profile.isGlocomDeviceSwitch()) {
            ringAllDevicesMenuItem =
                    new ContextMenuItem(getString(R.string.ring_all_my_devices), this::onRingAllDevicesClick);
            ringAllDevicesMenuItem.setSelected(true);
            ContextMenuItem softphoneMenuItem =
                    new ContextMenuItem(getString(R.string.softphone), this::onSoftphoneClick);

            ContextMenuItem deskphoneMenuItem =
                    new ContextMenuItem(getString(R.string.deskphone), this::onDeskphoneClick);

            ContextMenuItem mobileAppMenuItem =
                    new ContextMenuItem(getString(R.string.mobile_app), this::onMobileAppClick);

            cmDialog.addItem(ringAllDevicesMenuItem);
            cmDialog.addItem(softphoneMenuItem);
            cmDialog.addItem(deskphoneMenuItem);
            cmDialog.addItem(mobileAppMenuItem);

            // The callback numbers are read from the database on the disk executor, so they may be
            // added after the dialog has been shown.
            App.getInstance().getExecutors().diskIO().execute(() -> addGsmDevices(cmDialog));
        } else {
            ringAllDevicesMenuItem =
                    new ContextMenuItem(getString(R.string.ring_all_my_devices), this::onRingAllFallbackClick);
            ringAllDevicesMenuItem.setSelected(true);

            cmDialog.addItem(ringAllDevicesMenuItem);
        }

        cmDialog.setAdapter(new ActionSheetAdapter());
        cmDialog.show(getParentFragmentManager(), TAG);
    }

    /**
     * Each item maps to the device type posted in SwitchDevice: -1 for all devices, 0 for
     * softphone, 1 for deskphone and 4 for the mobile app.
     */
    private void onRingAllDevicesClick(View view) {
        switchDevice(-1);
    }

    private void onSoftphoneClick(View view) {
        switchDevice(0);
    }

    private void onDeskphoneClick(View view) {
        switchDevice(1);
    }

    private void onMobileAppClick(View view) {
        switchDevice(4);
    }

    private void onGsmDeviceClick(CallbackPhoneNumber cbNum, View view) {
        switchToGsm(cbNum.getPhoneNumber());
    }

    /**
     * Adds one item per saved callback number, labelled as the number followed by its label in
     * parentheses. An empty table adds nothing.
     */
    private void addGsmDevices(ContextMenuDialogFragment cmDialog) {
        List<CallbackPhoneNumber> gsmDevices = App.getInstance().roomDb.getCallbackPhoneNumberDao().getAll();

        for (CallbackPhoneNumber cbNum : gsmDevices) {
            ContextMenuItem switchToGsmMenuItem =
                    new ContextMenuItem(cbNum.getPhoneNumber() + " (" + cbNum.getLabel() + ")",
                            (item) -> onGsmDeviceClick(cbNum, item));
            cmDialog.addItem(switchToGsmMenuItem);
        }
    }

    private void onRingAllFallbackClick(View view) {
        switchDevice(null);
    }

    private static void dismissDialog(DialogInterface dialog, List<ContextMenuItem> selected) {
        dialog.dismiss();
    }

    /**
     * Runs the action of each selected item with a null view and closes the dialog after it. With
     * nothing selected, the dialog stays open.
     */
    private static void onConfirmSwitch(DialogInterface dialog, List<ContextMenuItem> selected) {
        for (ContextMenuItem item : selected) {
            if (item.isSelected()) {
                item.performClick(null);
                dialog.dismiss();
            }
        }
    }

    private static void dismissOnCancel(DialogInterface dialog, List<ContextMenuItem> selected) {
        dialog.dismiss();
    }

    /**
     * Opens the transfer screen for the pjsip id captured when the options sheet was built.
     */
    private void onTransferClick(int callId, View view) {
        Intent intent = TransferActivity.createIntent(getContext(), callId);
        startActivity(intent);
    }

    private void onSwitchDeviceClick(View view) {
        showSwitchDeviceDialog();
    }

    private void onRecordingClick(View view) {
        startRecording();
    }

    /**
     * Callback registered with CallAudioRouter in onStart. It only updates the icon.
     */
    private void onMediaStateChanged(boolean btConn, boolean speakerOn) {
        Logger.debug(TAG, "Media state changed: (btConn: " + btConn + " speakerOn: " + speakerOn + ")");
        updateAudioIcon(btConn, speakerOn);
    }

    /**
     * On Android 12 and later, Bluetooth control needs BLUETOOTH_CONNECT, and without it only a
     * toast is shown. With the permission, an active speaker is first switched off through a
     * simulated click on the speaker button, then bluetoothEnabled is flipped and posted as
     * SetBtOn.
     */
    private void onMoreOptionSelected(int callId, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                boolean shouldPass = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    shouldPass = PermissionUtils.hasPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT);
                }

                if (shouldPass) {
                    if (speakerOn) speakerButton.performClick();

                    bluetoothEnabled = !bluetoothEnabled;
                    EventBus.getDefault().post(new SetBtOn(bluetoothEnabled));
                } else {
                    Toast.makeText(requireContext(), R.string.permission_needed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // Shown as a child dialog so it belongs to this fragment's fragment manager.
                VolumeControlFragment fragment = new VolumeControlFragment();
                fragment.show(getChildFragmentManager(), VolumeControlFragment.TAG);
                break;
            case 2:
                CallStatsActivity.launch(getActivity(), callId);
                break;
        }
    }

    /**
     * Stores the call id under EXTRA_CALL_ID. onActivityCreated reads it back, with -1 as default.
     */
    public static OngoingCallFragment newInstance(int callId) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_CALL_ID", callId);
        OngoingCallFragment fragment = new OngoingCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Matches the tapped item by its title text. Bluetooth only turns Bluetooth on. Speaker and
     * earpiece turn Bluetooth off and set the speakerphone on or off. The icon is set right away
     * instead of waiting for onMediaStateChanged, and returning false leaves the click unconsumed.
     */
    private boolean onAudioRouteItem(String btTitle, String speakerTitle, String earpieceTitle, MenuItem item) {
        if (item.getTitle().equals(btTitle)) {
            CallAudioRouter.getInstance(requireContext()).setBluetoothOn(true);
            speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);
        } else if (item.getTitle().equals(speakerTitle)) {
            CallAudioRouter.getInstance(requireContext()).setBluetoothOn(false);
            CallAudioRouter.getInstance(requireContext()).setSpeakerphoneOn(true);
            speakerButton.setIconResId(R.drawable.ic_speaker_blue);
        } else if (item.getTitle().equals(earpieceTitle)) {
            speakerButton.setIconResId(R.drawable.sht_ic_earpiece);
            CallAudioRouter.getInstance(requireContext()).setBluetoothOn(false);
            CallAudioRouter.getInstance(requireContext()).setSpeakerphoneOn(false);
        }

        return false;
    }

    /**
     * The three items are built on a PopupMenu, but they are shown through a MenuPopupHelper over
     * the same menu so that setForceShowIcon displays their icons.
     */
    private void showAudioRouteMenu(String earpieceTitle, String speakerTitle, String bluetoothTitle, View view) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), speakerButton);
        popupMenu.getMenu().add(earpieceTitle).setIcon(R.drawable.sht_ic_earpiece);
        popupMenu.getMenu().add(speakerTitle).setIcon(R.drawable.ic_speaker_blue);
        popupMenu.getMenu().add(bluetoothTitle).setIcon(R.drawable.sht_ic_bluetooth);

        popupMenu.setOnMenuItemClickListener(item -> onAudioRouteItem(bluetoothTitle, speakerTitle,
                earpieceTitle, item));

        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(requireContext(), (androidx.appcompat.view.menu.MenuBuilder) popupMenu.getMenu(), view);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.show();
    }

    /**
     * Follows one of three paths. If Android says a rationale should be shown, the dialog explains
     * and then requests RECORD_AUDIO with code 101. If the don't-ask-again flag was saved, it
     * explains and opens the app's system settings page. Otherwise it requests directly. The
     * result for code 101 arrives in onRequestPermissionsResult.
     */
    private void requestRecordPermission() {
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.RECORD_AUDIO)) {
            OngoingCallFragment fragment = this;
            showPermissionDialog(getString(R.string.rationale_record_audio_,
                    getString(com.masoudss.lib.R.string.app_name)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (fragment != null) {
                                fragment.requestPermissions(
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        101);
                            }
                        }
                    });
        } else if (PermissionUtils.isFlagSet(hostActivity, "don't ask again record audio")) {
            showPermissionDialog(getString(R.string.rationale_record_audio_open_settings,
                    getString(com.masoudss.lib.R.string.app_name)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + hostActivity.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    101);
        }
    }

    /**
     * Posts the requested state for the presence call that matches the SIP Call-ID. If there is no
     * CallInfo, no presence call or an empty presence id, no event is sent and an error toast is
     * shown instead.
     */
    private void changeRecordingState(int state) {
        boolean success = false;
        if (callInfo != null) {
            Call call = App.getInstance().presenceStore.getCall(callInfo.getCallId());
            if (call != null) {
                String id = call.getId();
                if (id != null && id.length() > 0) {
                    success = true;
                    PwEvents.CallRecordingState event = new PwEvents.CallRecordingState();
                    event.recordingState = state;
                    event.callId = id;
                    EventBus.getDefault().post(event);
                }
            }
        }

        if (!success) {
            Toast.makeText(getContext(), getString(R.string.ongoing_call_recording_state_change_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a non-cancelable dialog with the SIP status text and code. OK finishes the activity
     * unless it is already gone or finishing.
     */
    private void showCallError(int status, String lastStatusComment) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.call_error_,
                        lastStatusComment,
                        status))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().finish();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRecordingError(String error, int forEvent) {
        Toast.makeText(getContext(), getString(R.string.ongoing_call_recording_state_change_error) + error, Toast.LENGTH_SHORT).show();

        if (forEvent == 141) {
            callRecordingView.reset();
        }
    }

    /**
     * Sends each queued digit to pwService for callId in press order, then empties the queue. A
     * send error is printed, and the remaining digits are still tried.
     */
    private class DtmfSender implements Runnable {
        @Override
        public void run() {
            Logger.debug(TAG, "dtmf keys to send: " + dtmfKeys);
            for (String key : dtmfKeys) {
                Logger.debug(TAG, "sending key: " + key);
                try {
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
            dtmfKeys.clear();
        }
    }

    /**
     * Seconds to wait after the last digit, read from the DTMF_DELAY preference in
     * onActivityCreated, with 0 as default.
     */
    private int dtmfDelay;

    @Override
    public void onDigitPressed(String label) {
        Logger.debug(TAG, "onKeyPressed key=" + label);
        dtmfKeys.add(label); // collected keys are sent together by DtmfSender

        dtmfHandler.removeCallbacks(dtmfSender);
        dtmfHandler.postDelayed(dtmfSender, dtmfDelay * 1000); // send dtmf after delay
    }

    @Override
    public void onSendSms(String number) {
        // not used
    }

    @Override
    public void onVoicemailRequested() {
        // not used
    }

    @Override
    public void onAddNumber(String number) {
        // not used
    }

    @Override
    public void onCall(String number, boolean encodeSipRfc2833) {
        // not used
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");

        // Same banner rule as onIpChanged: op type 5 or 0 hides the network notice.
        if (App.getInstance().pwService.ipChangeOpType == 5 ||
                App.getInstance().pwService.ipChangeOpType == 0) {
            networkChangeInfo.setVisibility(View.GONE);
        }

        // An activated mute button marks missing microphone permission. A mute tap then asks for
        // permission instead of muting.
        if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No microphone permissions");
            muteButton.setActivated(true);
        } else {
            Log.d(TAG, "Have microphone permissions");
            muteButton.setActivated(false);
            // The permission is present although the don't-ask-again flag is still set, so it was
            // granted outside the app. The current call is re-invited and the flag cleared.
            if (PermissionUtils.isFlagSet(hostActivity, "don't ask again record audio")) {
                try {
                    App.getInstance().pwService.reinviteCurrentCall();
                } catch (PjSipException e) {
                    Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                    e.printStackTrace();
                }
                PermissionUtils.setFlag(hostActivity, "don't ask again record audio", false);
            }
        }

        muteButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        callRecordingView.setCallRecordingControlListener(this);
        encryptionView.setOnClickListener(this);

        uiHandler = new Handler();

        dtmfDelay = App.getInstance().prefs.getInt("DTMF_DELAY", 0);

        callId = getArguments().getInt("EXTRA_CALL_ID", -1);
        Logger.debug(TAG, "callId=" + callId);
        // Registers this call as the current one with pwService.
        App.getInstance().pwService.setCurrentCallId(callId);

        // If the lookup throws, callInfo stays null and nothing is drawn. onResume then looks the
        // call up again and closes the screen if it is still missing.
        try {
            callInfo = App.getInstance().pwService.getCallInfo(callId);
            showCallUi(callInfo);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);

        // On Android 12 and later, access to Bluetooth devices needs BLUETOOTH_CONNECT, which is
        // requested here with code 105.
        boolean shouldPass = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            shouldPass = PermissionUtils.hasPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (!shouldPass) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 105);
        }

        setupBluetooth();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 1) {
            List<Extension> extensions =
                    data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<ContactInfo> contacts =
                    data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PhoneNumberItem> numbers =
                    data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");

            Logger.debug(TAG, "extensions=" + extensions + " contacts=" + contacts);

            List<String> extStrings = new ArrayList<>();
            if (extensions != null) {
                for (Extension e : extensions) {
                    extStrings.add(e.getExtension());
                }
            }
            if (contacts != null) {
                for (ContactInfo c : contacts) {
                    extStrings.add(c.getNumber());
                }
            }

            if (numbers != null) {
                for (PhoneNumberItem n : numbers) {
                    extStrings.add(n.getFormattedNumber());
                }
            }

            PwEvents.AddToCall addToCallEvent = new PwEvents.AddToCall(parentCallId);
            addToCallEvent.setParticipantNumbers(new ArrayList<>(extStrings));

            EventBus.getDefault().post(addToCallEvent);
        }

        if (requestCode == 2) {
            List<ContactInfo> contacts =
                    data.getParcelableArrayListExtra("SELECTED_CONTACTS");

            String confNumber = data.getStringExtra(
                    "EXTRA_CONFERENCE_NUMBER");

            Logger.debug(TAG, "confNumber=" + confNumber + " contacts=" + contacts);

            List<String> extStrings = new ArrayList<>();

            if (contacts != null) {
                for (ContactInfo c : contacts) {
                    extStrings.add(c.getNumber());
                }
            }

            PwEvents.AddToCall addToCallEvent = new PwEvents.AddToCall(parentCallId);
            addToCallEvent.setParticipantNumbers(new ArrayList<>(extStrings));

            EventBus.getDefault().post(addToCallEvent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    /**
     * Counterpart of enableCallControls. It is used for every state before confirmed, after a
     * hangup tap and on disconnect.
     */
    protected void disableCallControls() {
        optionsButton.setEnabled(false);
        inviteButton.setEnabled(false);
        holdButton.setEnabled(false);
    }

    /**
     * Hides the network banner for op types 5 and 0. Other types leave it as it is.
     */
    public void onIpChanged(IpChangeEvent ipChangeEvent) {
        Logger.debug(TAG, "handleIpChange " + ipChangeEvent);
        if (ipChangeEvent.getIpChangeOpType() == 5 ||
                ipChangeEvent.getIpChangeOpType() == 0) {
            networkChangeInfo.setVisibility(View.GONE);
        }
    }

    /**
     * A true flag hides the banner. A false flag shows it with the waiting-for-network text.
     */
    public void onNetworkStateChanged(FlagHolder flag) {
        if (flag.getFlag()) {
            networkChangeInfo.setVisibility(View.GONE);
        } else {
            networkChangeInfo.setVisibility(View.VISIBLE);
            networkChangeInfo.setText(R.string.waiting_for_network);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.snetconnect.mobile6.R.menu.in_call, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug(TAG, "onCrateView");
        View v = inflater.inflate(R.layout.fragment_ongoing_call, container, false);
        muteButton = v.findViewById(R.id.fragment_ongoing_call_mute);
        holdButton = v.findViewById(R.id.fragment_ongoing_call_hold);
        inviteButton = v.findViewById(R.id.fragment_ongoing_call_invite);
        keypadButton = v.findViewById(R.id.fragment_ongoing_call_keypad);
        optionsButton = v.findViewById(R.id.fragment_ongoing_call_options);
        hangupButton = v.findViewById(R.id.fragment_ongoing_call_hangup);

        speakerButton = (IconButton) v.findViewById(R.id.fragment_ongoing_call_speaker);
        nameText = (TextView) v.findViewById(R.id.fragment_ongoing_call_name);
        avatarView = (ImageView) v.findViewById(R.id.fragment_ongoing_call_avatar);
        callTimer = (Chronometer) v.findViewById(R.id.fragment_ongoing_call_chronometer);
        extText = (TextView) v.findViewById(R.id.fragment_ongoing_call_ext);

        networkChangeInfo = (TextView) v.findViewById(R.id.view_in_call_network_change_info);
        networkChangeInfo.setVisibility(View.GONE);

        callRecordingView = v.findViewById(R.id.ongoingCallFragmentCallRecordingView);
        encryptionView = v.findViewById(R.id.ongoingCallFragmentEncryptionView);

        return v;
    }

    @Override
    public void onStopRecording() {
        changeRecordingState(4);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    @Override
    public void onRecordingStateUpdated(PwEvents.CallRecordingStateUpdatedEvent event) {
        Logger.debug(TAG, "Handling event" + event.callId + " " + event.recordingState);
        try {
            callInfo = App.getInstance().pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        // This local callId is a SIP Call-ID string and shadows the integer field for the rest of
        // the method.
        String callId = "";
        if (callInfo != null) {
            callId = callInfo.getCallId();
        }

        Call call = App.getInstance().presenceStore.getCall(callId);
        if (call != null && call.getId().equals(event.callId)) {
            updateRecordingControls(event.recordingState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.snetconnect.mobile6.R.id.in_call_more_options:
                showMoreOptions(callId);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(uiRunnable);
            uiHandler = null;
            uiRunnable = null;
        }
        super.onPause();
        Logger.info(TAG, "onPause called");
    }

    @Override
    public void onResumeRecording() {
        changeRecordingState(3);
    }

    @Override
    public void onClick(View v) {
        Logger.debug(TAG, "onClick callId=" + callId);
        if (callId == -1) {
            cancelNotification();
            getActivity().finish();
            return;
        }

        int id = v.getId();
        if (id != R.id.fragment_ongoing_call_hangup &&
                !App.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        CallInfo callSession = null;
        try {
            if (App.getInstance().pwService != null) {
                CallInfo sess = App.getInstance().pwService.getCallInfo(callId);
                callSession = sess;
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        if (callSession == null) {
            cancelNotification();
            getActivity().finish();
            return;
        }

        switch (id) {
            case R.id.fragment_ongoing_call_hangup:
                Logger.debug(TAG, "call hangup clicked, forceHangup=" + forceHangup);

                if (TextUtils.isEmpty(callSession.getRemoteInfo())) {
                    Logger.warn(TAG, "remoteInfo empty on call hangup");
                }

                // A second hangup tap, after the first one set forceHangup, ends all calls locally
                // and closes without waiting for the disconnect state.
                if (forceHangup) {
                    forceHangup = false;
                    App.getInstance().pwService.hangupAll(true);
                    cancelNotification();
                    getActivity().finish();
                    return;
                }

                // On the first tap with network, the call is hung up normally and the controls
                // stay locked until onCallStateChanged reports the disconnect. Without network,
                // all calls are ended locally.
                forceHangup = true;

                if (App.getInstance().isNetworkAvailable()) {
                    try {
                        App.getInstance().pwService.hangupCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                    disableCallControls(); // just disable controls
                } else {
                    App.getInstance().pwService.hangupAll(true); // force hangup locally
                }
                System.currentTimeMillis();
                break;
            case R.id.fragment_ongoing_call_keypad:
                Logger.debug(TAG, "call keypad clicked");
                openKeypad(callSession.getId());
                break;
            case R.id.fragment_ongoing_call_invite:
                // Adding participants is refused while a regular phone call is active.
                if (App.getInstance().pwService.isPhoneInCall()) {
                    Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The remote party's display number is the key for both the presence call lookup
                // and the conference lookup.
                String ext = AppUtils.toDisplayNumber(callSession.getRemoteInfo());
                Logger.debug(TAG, "remoteIfno=" + callSession.getRemoteInfo());
                Logger.debug(TAG, "ext=" + ext);
                Logger.debug(TAG, "calls=" + App.getInstance().presenceStore.getCalls());
                Logger.debug(TAG, "dynamic confs=" + App.getInstance().contactsStore.getDynamicConferences());
                Logger.debug(TAG, "static confs=" + App.getInstance().contactsStore.getStaticConferences());
                Logger.debug(TAG, "callIds=" + App.getInstance().presenceStore.getCallIds());

                // The parent call is resolved only once. Later invites reuse it even if the remote
                // number has changed.
                if (TextUtils.isEmpty(parentCallId)) {
                    if (!App.getInstance().presenceStore.getCallIds().containsKey(ext)) {
                        Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    parentCallId = App.getInstance().presenceStore.getCallIds().get(ext);
                }

                ArrayList<String> extensions = new ArrayList<>();
                ArrayList<String> contacts = new ArrayList<>();
                extensions.add(ext);

                Call parentCall = App.getInstance().presenceStore.getCall(callSession.getCallId());
                Conference conf = null;

                // The conference is matched first by the parent call's conference number, then by
                // the remote number. When one is found, the preselected list becomes its
                // participants instead of the remote party.
                if (parentCall != null && parentCall.isConference()) {
                    conf = App.getInstance().contactsStore.getConferenceByNumber(parentCall.getConferenceNumber());
                }

                if (conf == null) {
                    conf = App.getInstance().contactsStore.getConferenceByNumber(ext);
                }

                if (conf != null) {
                    extensions.clear();
                    for (Conference.Participant p : conf.getParticipants()) {
                        extensions.add(p.getExtension());
                    }
                } else {
                    Logger.warn(TAG, "Conf not found by number or sip call ID");
                }

                // Request code 1 is handled in onActivityResult, which posts the picked numbers as an AddToCall
                // for parentCallId.
                startActivityForResult(PickContactsActivity.newConferenceIntent(getContext(), extensions,
                        contacts, conf == null ? "" : conf.getNumber(), callId, false), 1);
                break;
            case R.id.fragment_ongoing_call_hold:
                Logger.debug(TAG, "call hold clicked, local hold: " + callSession.isLocalHold());
                // The button look is flipped first. A call on local hold is re-invited to resume,
                // unless a phone call is active, and any other call is put on hold. onResume and
                // onPhoneCallStateChanged later read the real hold state back.
                holdButton.setSelected(!holdButton.isSelected());
                if (callSession.isLocalHold()) {
                    if (App.getInstance().pwService.isPhoneInCall()) {
                        Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        App.getInstance().pwService.reinviteCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        App.getInstance().pwService.holdCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case R.id.fragment_ongoing_call_speaker:
                Logger.debug(TAG, "call speaker clicked");

                // Only reached while the button is still a toggle. After setupAudioRouteButton,
                // taps go to the route menu listener instead.
                speakerOn = !speakerOn;
                speakerButton.setSelected(speakerOn);
                CallAudioRouter.getInstance(getContext()).setSpeakerphoneOn(speakerOn);
                break;
            case R.id.fragment_ongoing_call_mute:
                Logger.debug(TAG, "call mute clicked");

                if (!muteButton.isActivated()) {
                    muted = !muted;
                    CallAudioRouter.getInstance(getContext()).setMicrophoneMute(muted);
                    muteButton.setSelected(muted);
                } else {
                    Log.d(TAG, "No permissions for microphone");
                    requestRecordPermission();
                }
                break;
            case R.id.fragment_ongoing_call_options:
                Logger.debug(TAG, "call options clicked");

                // Builds the options sheet with transfer and device switch. Recording is added
                // only when instant recording is enabled, no recording is known to run (state -1
                // or 0), and the server does not hide recording.
                int cId = callSession.getId();

                ContextMenuDialogFragment cmDialog =
                        new ContextMenuDialogFragment(null, new Pair<>(getString(R.string.cancel), OngoingCallFragment::dismissOnCancel));

                ContextMenuItem transferMenuItem =
                        new ContextMenuItem(getString(R.string.transfer_call),
                                getString(R.string.transfer_call_desc),
                                (item) -> onTransferClick(cId, item));

                ContextMenuItem switchDeviceMenuItem =
                        new ContextMenuItem(getString(R.string.switch_device),
                                getString(R.string.switch_device_desc),
                                (item) -> onSwitchDeviceClick(item));

                ContextMenuItem recordMenuItem;
                if (PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("inst_rec")) {
                    boolean showRecordMenuItem =
                            (recordingState == -1 || recordingState == 0)
                                    && PbxwareConfig.getInstance(getContext()).getAdditionalConfig().getHideCallRecording() !=
                                    PbxwareConfig.AdditionalConfig.HideCallRecording.HIDDEN;
                    if (showRecordMenuItem) {
                        recordMenuItem =
                                new ContextMenuItem(getString(R.string.ongoing_call_recording_title),
                                        getString(R.string.ongoing_call_recording_subtitle),
                                        (item) -> onRecordingClick(item));
                    } else {
                        recordMenuItem = null;
                    }
                } else {
                    recordMenuItem = null;
                }

                List<ContextMenuItem> items = new ArrayList<>();
                items.add(transferMenuItem);
                items.add(switchDeviceMenuItem);
                items.add(recordMenuItem);

                cmDialog.addItem(transferMenuItem);
                cmDialog.addItem(switchDeviceMenuItem);
                if (recordMenuItem != null) {
                    cmDialog.addItem(recordMenuItem);
                }

                cmDialog.setAdapter(new ActionListAdapter(requireContext(), items));
                cmDialog.show(getParentFragmentManager(), TAG);
                break;
            case R.id.ongoingCallFragmentEncryptionView:
                // Tapping the badge only explains what it means.
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setTitle(R.string.end_to_end_encryption_message)
                        .setMessage(R.string.end_to_end_encryption_detail_message)
                        .setNegativeButton(R.string.close, null)
                        .show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    muteButton.setActivated(false);
                    try {
                        App.getInstance().pwService.reinviteCurrentCall();
                    } catch (PjSipException e) {
                        Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.RECORD_AUDIO)) {
                    // permission denied with "don't ask again" selected
                    PermissionUtils.setFlag(hostActivity, "don't ask again record audio", true);
                    Log.d(TAG, "Don't ask again clicked");
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume during");

        // Rebuilds the route picker when Bluetooth is active on return.
        if (CallAudioRouter.getInstance(getContext()).isBluetoothOn()) {
            setupBluetooth();
        }

        getView().postDelayed(() -> {
            try {
                if (App.getInstance().pwService != null) {
                    CallInfo sess =
                            App.getInstance().pwService.getCallInfo(callId);
                    holdButton.setSelected(sess.isLocalHold());
                    muted = muteButton.isSelected();
                    handleInviteState(sess.getInvState(), sess.getLastStatus());
                } else {
                    Activity a = getActivity();
                    if (a != null && !a.isFinishing()) {
                        cancelNotification();
                        getActivity().finish();
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();

                // Error code 171140 from the lookup closes the screen. Other errors are only
                // printed.
                if (e.getCode() == 171140) {
                    Activity a = getActivity();
                    if (a != null && !a.isFinishing()) {
                        cancelNotification();
                        getActivity().finish();
                    }
                }
            }
        }, 200);

        if (App.getInstance().pwService != null) {
            try {
                callInfo = App.getInstance().pwService.getCallInfo(callId);
            } catch (PjSipException e) {
            }
        }

        // Without a call or a service there is nothing to show, so the screen closes. The activity
        // check keeps a finishing activity from being finished again.
        if (callInfo == null || App.getInstance().pwService == null) {
            Activity a = getActivity();
            if (a != null && !a.isFinishing()) {
                cancelNotification();
                getActivity().finish();
            }
            return;
        }

        int callState = callInfo.getInvState();
        String state = String.valueOf(callState);
        Logger.debug(TAG, state);
        switch (callState) {
            case 1: // calling
                callTimer.setText(getString(R.string.calling));
                disableCallControls();
                break;
            case 3: // early
                callTimer.setText(getString(R.string.ringing));
                disableCallControls();
                break;
            case 4: // connecting
                callTimer.setText(getString(R.string.connecting));
                disableCallControls();
                break;
            case 5: // confirmed
                updateTlsState(callInfo);
                loadSrtpState();
                updateEncryptionVisibility(srtpActive, tlsInUse);
                callTimer.setBase(SystemClock.elapsedRealtime() - callInfo.getConnectDuration() * 1000L);
                callTimer.start();
                enableCallControls();
                break;
        }

        // The mute button was marked as lacking permission, but the permission is now granted, for
        // example from the settings page. The flag is cleared, the button unlocked and the current
        // call re-invited.
        if (this.muteButton.isActivated() && androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.setFlag(hostActivity, "don't ask again record audio", false);
            muteButton.setActivated(false);
            try {
                App.getInstance().pwService.reinviteCurrentCall();
            } catch (PjSipException e) {
                Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                e.printStackTrace();
            }
        }

        if (callInfo != null) {
            updateRecordingState(callInfo.getCallId());
        }
    }

    /**
     * Receives state changes and ignores those whose pjsip id differs from callId, including every
     * change once callId has been reset to -1. Status checks run before the state switch: 603 and
     * 404 show a toast and close unless finishBlocked is set, and 401 closes when the media status
     * is anything other than 1. For every state except disconnected, the caller details are
     * redrawn at the end.
     */
    public void onCallStateChanged(CallInfo callSession) {
        Logger.debug(TAG, "onCallStateChanged " + callSession);
        if (callId != callSession.getId()) {
            Logger.warn(TAG, "callId not matching, ignoring...");
            return;
        }

        int callState = callSession.getInvState();
        int lastStatusCode = callSession.getLastStatus();
        Logger.info(TAG, "callSession=" + callSession);
        Logger.info(TAG, "lastStatusCode=" + lastStatusCode);
        Logger.info(TAG, "callState=" + callState);
        Logger.info(TAG, "lastStatusComment=" + callSession.getLastStatusText());
        Logger.info(TAG, "localHold: " + callSession.isLocalHold());

        if (lastStatusCode == 603) {
            Toast.makeText(getContext(), "DECLINED (603)", Toast.LENGTH_SHORT).show();
            if (!finishBlocked) getActivity().finish();
        }

        if (lastStatusCode == 404) {
            Toast.makeText(getContext(), "NOT FOUND (404)", Toast.LENGTH_SHORT).show();
            if (!finishBlocked) getActivity().finish();
        }

        // 401 without active media
        if (lastStatusCode == 401 && callSession.getCallMediaStatus() != 1) {
            getActivity().finish();
        }

        Logger.debug(TAG, "onCallStateChanged: Callstate" + callState);
        switch (callState) {
            case 1: // calling
                callTimer.setText(R.string.calling);
                disableCallControls();
                break;
            case 3: // early
                callTimer.setText(R.string.ringing);
                disableCallControls();
                break;
            case 4: // connecting
                callTimer.setText(R.string.connecting);
                disableCallControls();
                break;
            case 5: // confirmed
                updateTlsState(callSession);
                loadSrtpState();
                updateEncryptionVisibility(srtpActive, tlsInUse);
                callTimer.setBase(SystemClock.elapsedRealtime() - callSession.getConnectDuration() * 1000L);
                callTimer.start();
                enableCallControls();
                break;
            // Stops and labels the timer and resets callId, so later taps only close the screen.
            // It then returns without redrawing the caller details.
            case 6: // disconnected
                disableCallControls();
                callTimer.stop();
                callTimer.setText(getString(R.string.disconnected));
                callId = -1;

                if (lastStatusCode == 200 || lastStatusCode == 0 ||
                        lastStatusCode == 487) {
                    getActivity().finish();
                } else {
                    showCallError(lastStatusCode, callSession.getLastStatusText());
                }

                if (App.getInstance().presenceStore.getIncomingCalls().containsKey(callSession.getCallId())) {
                    App.getInstance().presenceStore.getIncomingCalls().remove(callSession.getCallId());
                }

                return;
        }

        showCallUi(callSession);
    }

    /**
     * Reacts only to state 3 events for this call, meaning the event's SIP Call-ID matches or is
     * null. It shows the invite button, reloads the recording controls and redraws the header. A
     * conference shows its name, number, icon and participant count in the host activity.
     * Otherwise the event number is resolved against known extensions first and then through
     * AppUtils.lookupNameAndPhoto.
     */
    public void onCallUpdated(CallUpdatedEvent event) {
        Logger.debug(TAG, "onCallUpdated " + event);

        try {
            callInfo = App.getInstance().pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        String callId;
        if (callInfo != null) {
            callId = callInfo.getCallId();
        } else {
            callId = "";
        }

        Logger.debug(TAG, "onCallUpdated callID= " + callId);

        if (callId.equals(event.getSipCallId()) || event.getSipCallId() == null) {

            if (event.getState() == 3) {
                Call call = App.getInstance().presenceStore.getCall(callId);
                if (call != null) {
                    inviteButton.setVisibility(View.VISIBLE);
                    Logger.debug(TAG, "onCallUpdated call= " + call);
                    updateRecordingControls(call.getRecordingState());
                    if (call.isConference()) {
                        Conference conf = App.getInstance().contactsStore.getConferenceByNumber(call.getConferenceNumber());
                        Logger.warn(TAG, "onCallUpdated: CONFERENCE IS: " + conf);
                        if (conf != null) {
                            ((OngoingCallActivity) getActivity()).updateParticipantsTabTitle(conf.getParticipants().size());
                            ((OngoingCallActivity) getActivity()).updateConferenceNumber(conf.getNumber());
                            if (conf.getName() != null) {
                                nameText.setText(conf.getName());
                            }
                            extText.setText(conf.getNumber());
                            avatarView.setImageResource(com.snetconnect.mobile6.R.drawable.sht_ic_conf);
                        }
                    } else {
                        if (!TextUtils.isEmpty(event.getNumber())) {
                            Extension ext = App.getInstance().extensionsByNumber.get(event.getNumber());
                            if (ext == null) {
                                Pair<String, String> foo = AppUtils.lookupNameAndPhoto(event.getNumber());
                                // With no name found, the number becomes the title and the second
                                // line is made invisible, which keeps its layout space.
                                if (TextUtils.isEmpty(foo.first)) {
                                    nameText.setText(event.getNumber());
                                    extText.setVisibility(View.INVISIBLE);
                                } else {
                                    nameText.setText(foo.first);
                                    extText.setVisibility(View.VISIBLE);
                                    extText.setText(event.getNumber());
                                }

                                if (foo.second == null) {
                                    ImageLoader.with(this)
                                            .load(R.drawable.ic_avatar)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(new RequestOptions()
                                                    .circleCrop())
                                            .into(avatarView);
                                } else {
                                    ImageLoader.with(this)
                                            .load(foo.second)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(new RequestOptions()
                                                    .circleCrop())
                                            .into(avatarView);
                                }

                            } else {
                                nameText.setText(ext.getName());
                                extText.setVisibility(View.VISIBLE);
                                extText.setText(ext.getExtension());

                                ImageLoader.with(this)
                                        .load(AppUtils.getAvatarRequest(ext.getAvatar()))
                                        .placeholder(R.drawable.ic_avatar)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .apply(new RequestOptions()
                                                .circleCrop())
                                        .into(avatarView);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CallAudioRouter.getInstance(getContext()).registerListener(requireContext(), this::onMediaStateChanged);
    }

    /**
     * Waits one second before reading the call. It then syncs the hold button to local hold and
     * rebuilds the route picker when Bluetooth is on. The wait is posted on the fragment's view,
     * so the view must exist when this is called.
     */
    public void onPhoneCallStateChanged() {
        Logger.debug(TAG, "onPhoneCallStateChanged");
        getView().postDelayed(() -> {
            try {
                if (App.getInstance().pwService != null) {
                    callInfo = App.getInstance().pwService.getCallInfo(callId);
                    Logger.debug(TAG, "onPhoneCallStateChanged local hold: " + callInfo.isLocalHold());
                    Logger.debug(TAG, "onPhoneCallStateChanged remote hold: " + callInfo.isRemoteHold());
                    holdButton.setSelected(callInfo.isLocalHold());

                    if (CallAudioRouter.getInstance(getContext()).isBluetoothOn()) {
                        setupBluetooth();
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }, 1000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        CallAudioRouter.getInstance(requireContext()).unregisterListener(requireContext());
    }

    /**
     * Switches to the route picker only when the router lists at least one connected device. With
     * none, the speaker toggle stays.
     */
    public void setupBluetooth() {
        if (!CallAudioRouter.getInstance(requireContext()).getConnectedDevices().isEmpty()) {
            setupAudioRouteButton();
        } else Logger.debug(TAG, "setupBluetooth: empty list of devices");
    }

    @Override
    public void onPauseRecording() {
        changeRecordingState(2);
    }
}
