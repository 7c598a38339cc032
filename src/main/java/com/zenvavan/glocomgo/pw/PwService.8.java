package com.zenvavan.glocomgo.pw;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.lifecycle.LifecycleOwner;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.FetchParticipantsResponse;
import com.snetconnect.mobile6.R;

import util.Logger;
import util.ParticipantsCallback;
import app.util.PermissionUtils;
import app.util.PhoneNumberUtils2;
import app.notification.NotificationHelper;
import app.bluetooth.audio.CallAudioRouter;
import app.call.ApiRequest;
import call.CallEvent;
import app.call.PjsuaMultipleAccountsManager;
import ui.callback.CallbackPhoneNumber;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.RegInfo;
import org.pjsip.utils.PjSipException;

/**
 * Android service that owns the PW connection and the pjsua stack. It turns EventBus requests into
 * PW API commands and posts the results back on the bus, and handles SIP registration and call
 * control.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {

    public static final String TAG = PwService.class.getSimpleName();
    private PwConnection apiClient;
    private SysInfo sysInfo;
    BroadcastReceiver broadcastReceiver;
    boolean bound;
    private int startId;
    SharedPreferences prefs;
    private Pjsua pjsua;

    private Executor executor;
    private TelephonyManager telephonyManager;
    private PjsuaMultipleAccountsManager accountManager;

    private boolean connected;
    /**
     * Read once when the service object is built. A later change to the profile's sync mode is not
     * seen by this instance.
     */
    private ServerSyncMode settings = App.getInstance().profile.getServerSyncMode();

    private final IBinder binder = new LocalBinder();
    EventBus eventBus = EventBus.getDefault();
    private boolean initialized = false;

    /**
     * Copy-on-write lets listeners be added or removed while another thread iterates over them.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 marks that no call id is held.
     */
    private int activeCallId = -1;
    private int completedElsewhereCallId = -1;
    private int recorderId = -1;
    private int activeCallId2 = -1;

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.debug(TAG, "onRegState: accountId=" + accountId + " regInfo=" + regInfo);
        if (settings == ServerSyncMode.NORMAL) {
            if (regInfo.getCbParam().getCode() == 200) {
                Logger.debug(TAG, "onRegState: status code 200 for " + accountId);
                // compareAndSet only succeeds while the counter still holds -1, so the first
                // account to reach 200 becomes the active one even if callbacks race. A later 200
                // for that same id leaves the counter unchanged and passes the check below.
                accountManager.getAccountIdCounter().compareAndSet(-1, accountId);
                if (accountManager.getAccountIdCounter().get() != accountId) {
                    Logger.debug(TAG, "onRegState: some account already default. Deleting acc with id " + accountId);
                    accountManager.deleteAccount(accountId);
                } else {
                    Logger.debug(TAG, "onRegState: this is the current active account, updating account with id:" + accountId);
                    onSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
                }
            } else {
                Logger.debug(TAG, "onRegState: status code not 200 for:" + accountId);
                if (accountId == accountManager.getAccountIdCounter().get()) {
                    Logger.debug(TAG, "onRegState: this is the current active account, updating account with id:" + accountId);
                    onSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
                } else {
                    Logger.debug(TAG, "onRegState: deleting account with id:" + accountId);
                    accountManager.deleteAccount(accountId);
                }
            }

        } else {
            // In every other sync mode each account's state is reported as is, and nothing is
            // deleted.
            onSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.getInstance(this).showServiceRunningNotification(this);
        Logger.debug(TAG, "onStartCommand startId=" + startId);
        if (!connected) {
            connected = true;
        }
        this.startId = startId;
        // The PW connection is opened only for a logged-in profile. The SIP account step below
        // runs either way.
        if (!App.getInstance().profile.isLoggedOut()) {
            Logger.debug(TAG, "onStartCommand:Create and connect app is connected");
            connect();
        }

        // A missing preference defaults to true, so SIP over mobile data is allowed unless it was
        // turned off.
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        // SIP is skipped only when the device is on mobile data and the user disabled SIP over
        // mobile.
        boolean sipNoOpered = App.getInstance().isMobileConnected() && !sipOverMobile;
        if (sipNoOpered) {
            Logger.warn(TAG, "SIP disabled on mobile data, no-op");
            App.getInstance().settingsManager.updateSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));

        } else {

            // Adding the account runs on the executor, off the main thread that delivers
            // onStartCommand.
            executor.execute(() -> addAccountIfMissing());

        }
        // If the system kills the service it does not recreate it until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind");
        // Returning true asks the system to call onRebind when a client binds again.
        return bound;
    }

    public void fetchChatParticipants(String sessionId, ParticipantsCallback callback) {
        ApiRequest apiRequest = new ApiRequest("chat_action_participants");

        // The same "CP_" + sessionId value is used as the actionid parameter and as the request's
        // action id, e.g. session "42" gives "CP_42".
        apiRequest.params().B("actionid", "CP_" + sessionId);
        apiRequest.params().B("session_id", sessionId);

        apiRequest.setActionId("CP_" + sessionId);

        // Read the field once so that the null check and the request use the same reference. With
        // no client the method returns without calling either callback method.
        PwConnection apiClient = this.apiClient;
        if (apiClient == null) {
            return;
        }

        apiClient.createTypedRequest(apiRequest, FetchParticipantsResponse.class).execute(new PwCommand.ResponseListener<FetchParticipantsResponse>() {
            @Override
            public void onError(Throwable t) {
                callback.onFailure();
            }

            @Override
            public void onResult(FetchParticipantsResponse response) {
                callback.onSuccess(response.getParticipants());
            }
        });
    }

    public void reinviteCurrentCall() throws PjSipException {
        Logger.debug(TAG, "reinviteCurrentCall");
        int[] calls = pjsua.enumCalls();
        // Only the first call returned by enumCalls is re-invited. With no calls this does
        // nothing.
        if (calls.length > 0) {
            reinviteCall(calls[0]);
        }
    }

    public void restartPjsua(boolean force) {
        Logger.debug(TAG, "restartPjsua force=" + force);
        // Without force, a restart is refused while pjsua still has any call. With force it goes
        // ahead even during calls.
        if (!force && pjsua.callGetCount() != 0) {
            Logger.warn(TAG, "Not restarting pjsua, there are groupActive calls");
            return;
        }
        if (force) {
            NotificationHelper.getInstance(this).cancelLoggedOutNotification();
        }
        // Teardown and re-init run on the executor, not on the caller's thread.
        executor.execute(() -> destroyAndReinit());
    }

    public void retryRegisterIfNeeded(String from) {
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        Logger.debug(TAG, "retryRegisterIfNeeded from=" + from + " sipovermobile:" + sipOverMobile
                + " isMobile:" + App.getInstance().isMobileConnected());
        // The preference is read on the caller's thread and captured for the task on the executor.
        executor.execute(() -> registerAccountIfNeeded(sipOverMobile));
    }

    public void sendDtmf(final int callId, final String code) throws PjSipException {
        Logger.debug(TAG, "sendDtmf callId=" + callId + " digits=" + code);
        pjsua.callDialDtmf(callId, code);
    }

    /**
     * Sets the microphone level
     *
     */
    public void adjustMicLevel(float mic_level) throws PjSipException {
        Logger.debug(TAG, "adjustMicLevel level=" + mic_level);
        pjsua.adjustMicLevel(0, mic_level);
    }

    /**
     * Sets the speaker level
     *
     */
    public void adjustSpeakerLevel(float mic_level) throws PjSipException {
        Logger.debug(TAG, "adjustSpeakerLevel level=" + mic_level);
        pjsua.adjustSpeakerLevel(0, mic_level);
    }

    public void hangupCall(final int callId) throws PjSipException {
        Logger.debug(TAG, "hangupCall callId=" + callId);
        // Cleared before the pjsua call, so it is reset even if hangupCall throws.
        activeCallId2 = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    public void postEvent(Object event) {
        onMessage(event);
    }

    public boolean isPhoneInCall() {
        boolean hasPermission = PermissionUtils.hasPermission(App.getInstance().getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        // On recent Android versions getCallState needs READ_PHONE_STATE. Without the permission
        // this reports no call instead of querying.
        if (!hasPermission) {
            return false;
        }
        // Any state other than idle counts as in call, both ringing and off-hook. A null
        // telephonyManager gives false.
        return (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    public void holdCall(final int callId) throws PjSipException {
        Logger.debug(TAG, "holdCall callId=" + callId);
        pjsua.callSetHold(callId, null);
    }

    public void answerCall(final int callId) throws PjSipException {
        applyAudioLevels();
        int activeCallsCount = countActiveCalls();
        Logger.debug(TAG, "answerCall callId=" + callId + " activeCallsCount=" + activeCallsCount);
        // Every other call is held before answering, so only the answered call stays active. The
        // analytics event and audio routing follow the answer.
        if (activeCallsCount > 0) {
            //put on hold all existing calls
            holdCallsExcept(callId);
        }
        Logger.debug(TAG, "Analytics: callIncomingEvent");
        App.getInstance().pjsipManager.getAnalytics().callIncomingEvent();
        // 200 is the SIP OK status, which accepts the call.
        pjsua.answerCall(callId, 200);


        CallAudioRouter.getInstance(this).setAudioInCall();

    }

    public void holdCallsExcept(final int callId) throws PjSipException {
        Logger.debug(TAG, "holdCallsExcept callId=" + callId);
        // first put on hold all active calls (besides current call)
        int[] callIds = pjsua.enumCalls();
        // Hold is requested for every listed call except callId, including calls that may already
        // be on hold.
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] != callId) {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.NewSmsMessageNotify data) {
        NotificationHelper.getInstance(this).showSmsGroupNotification(data.conversation, data.message);
    }


    /**
     * No threadMode is given, so this runs on the thread that posted the event rather than on the
     * main thread.
     */
    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewChatMessageNotify data) {
        NotificationHelper.getInstance(this).showChatNotification(data.getChat(), data.getMessage(), false);
    }


    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewGroupChatMessagesNotify data) {
        NotificationHelper.getInstance(this).showGroupChatNotification(data.getGroupChat());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.FailedChatMessageNotify data) {
        NotificationHelper.getInstance(this).fetchChatNotification(data.getMessage());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.FailedSmsMessageNotify data) {
        NotificationHelper.getInstance(this).showSmsNotification(data.getMessage());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewGroupChatEventNotify data) {
        NotificationHelper.getInstance(this).showChatNotificationAsync(data.getGroupChat(),
                data.getSessionUid(), data.getTimestamp(), data.isMuted(), data.getSender());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.CheckVoiceMail data) {
        Logger.debug(TAG, "onEvent GetVoiceMailEvent");
        // Voicemail is checked only after PW registration, otherwise the request is skipped with a
        // log entry.
        if (App.getInstance().settingsManager.isPwRegistered()) {
            checkVoiceMail();
        } else {
            Logger.info(TAG, "pw not registered, not checking voicemail");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.GetVoicemailList data) {
        Logger.debug(TAG, "onEvent GetVoicemailList");
        getVoicemailList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.FetchVoicemailFile data) {
        Logger.debug(TAG, "onEvent FetchVoicemailFileEvent");
        fetchVoicemailFile(data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.ArchiveVoicemail data) {
        Logger.debug(TAG, "onEvent ArchiveVoicemailsEvent");
        archiveVoicemails(data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.DeleteVoicemail data) {
        Logger.debug(TAG, "onEvent DeleteVoicemailsEvent");
        deleteVoicemails(data);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RetryLogin loginFailed) {
        Logger.debug(TAG, "onEvent PwEvents.RetryLogin createAndConnect");
        connect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetEditions data) {
        Logger.debug(TAG, "onEvent " + data.getClass().getSimpleName());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitiateCallback data) {
        Logger.debug(TAG, "onEvent " + data.getClass().getSimpleName());
        placeCallbackCall(data.number);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallEvent data) {
        Logger.debug(TAG, "onEvent " + data.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched fetched) {
        Logger.debug(TAG, "onEvent");
        NotificationHelper.getInstance(this).showVoicemailNotification(fetched.voicemails);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.ChangeAvatar event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_set_avatar");
        // The encoded avatar is always declared as jpg.
        request.params().B("data", encodeAvatarBase64(event.getAvatarUri()));
        request.params().B("format", "jpg");
        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_SET_AVATAR call.enqueue onError " + t);
                eventBus.post(new PwEvents.AvatarChangeResponse(false, t.getMessage()));
            }

            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_SET_AVATAR call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    eventBus.post(new PwEvents.AvatarChangeResponse(true));
                } else {
                    eventBus.post(new PwEvents.AvatarChangeResponse(false, response.getErrorMessage()));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.ResetAvatar event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_set_avatar");
        request.params().B("data", "");
        // The reset action is sent as the format, with no image data.
        request.params().B("format", PwEvents.ResetAvatar.resetAvatarAction);
        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "RESET_AVATAR onError " + t);
                eventBus.post(new PwEvents.AvatarChangeResponse(false, t.getMessage()));
            }

            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "RESET_AVATAR onCompleted: " + response);
                if (response.isSuccess()) {
                    eventBus.post(new PwEvents.AvatarChangeResponse(true));
                } else {
                    eventBus.post(new PwEvents.AvatarChangeResponse(false, response.getErrorMessage()));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.GetMobilePhones event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_get_mobile_phones");
        apiClient.createTypedRequest(request, MobilePhonesResponse.class).execute(new PwCommand.ResponseListener<MobilePhonesResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onError " + t);
                eventBus.post(new PwEvents.GotMobilePhones(t.getMessage()));
            }

            @Override
            public void onResult(MobilePhonesResponse response) {
                Logger.debug(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                handleMobilePhones(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SetPhoneNumbers event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        vh.i_2 arrayList = new vh.i_2();
        for (CallbackPhoneNumber number : event.phoneNumbers) {
            String numberNumber = number.getNumber();
            // Each number is formatted with the profile's country code unless the profile skips
            // formatting. The label is passed unchanged. An empty list still sends the request.
            if (!App.getInstance().profile.skipNumberFormatting()) {
                numberNumber = PhoneNumberUtils2.formatNumber(number.getNumber(), App.getInstance().profile.getCountryCode());
            }
            vh.o_2 pair = new vh.o_2();
            pair.B(numberNumber, number.getLabel());
            arrayList.z(pair);
        }

        ApiRequest request = new ApiRequest("cmd_set_mobile_phones");
        request.params().y("phones", arrayList);
        apiClient.createTypedRequest(request, MobilePhonesResponse.class).execute(new PwCommand.ResponseListener<MobilePhonesResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onError " + t);
                eventBus.post(new PwEvents.SetPhoneNumbersResponse(t.getMessage()));
            }

            @Override
            public void onResult(MobilePhonesResponse response) {
                Logger.debug(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    eventBus.post(new PwEvents.SetPhoneNumbersResponse(true));
                } else {
                    eventBus.post(new PwEvents.SetPhoneNumbersResponse(response.getErrorMessage()));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartStopPwEvents event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        boolean stopAllEvents = !App.inForeground && getCallsCount() == 0;
        Logger.warn(TAG, "APP IS IN FOREGROUND: " + App.inForeground + " stopAllEvents:" + stopAllEvents);
        // Events are stopped only when the app is in the background and no call exists. Otherwise
        // nothing is sent.
        if (!stopAllEvents) return;
        ApiRequest request = new ApiRequest("cmd_start_stop_events");
        // This line is reached only when stopAllEvents is true, so start is always sent as 0.
        request.params().A("start", stopAllEvents ? 0 : 1);
        if(apiClient != null) {
            apiClient.createTypedRequest(request, MobilePhonesResponse.class).execute(new PwCommand.ResponseListener<MobilePhonesResponse>() {
                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "ACTION_START_STOP_EVENTS call.enqueue onError " + t);
                }

                @Override
                public void onResult(MobilePhonesResponse response) {
                    Logger.debug(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);
                }
            });
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.CheckForUpdates event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.DownloadAvatars event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.BlockCallerId event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_block_callerid");
        // blockAnonymous takes precedence and sends 2. Otherwise enabled maps to 1 and disabled to
        // 0.
        if (event.blockAnonymous) {
            request.params().A("block", 2);
        } else {
            request.params().A("block", event.enabled ? 1 : 0);
        }

        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + t);
                eventBus.post(new PwEvents.CallerIdSettingsUpdated().withCallerId(t.getMessage()));
            }

            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    eventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    eventBus.post(new PwEvents.CallerIdSettingsUpdated().withCallerId(response.getErrorMessage()));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.GetCallForwardingStatus event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_get_call_forwarding_status");
        apiClient.createTypedRequest(request, CallForwardingStatusResponse.class).execute(new PwCommand.ResponseListener<CallForwardingStatusResponse>() {
            // Errors are only logged. No event is posted, so subscribers waiting for a status get
            // nothing.
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_GET_CALL_FORWARDING_STATUS error: " + t);
            }

            @Override
            public void onResult(CallForwardingStatusResponse response) {
                Logger.debug(TAG, "ACTION_GET_CALL_FORWARDING_STATUS response: " + response);
                // The response object itself is the event, posted on the default bus.
                EventBus.getDefault().post(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SetCallForwardingEnabled event) {
        // The analytics event fires before the request, whether or not the server later accepts
        // it.
        if (event.enabled) {
            App.getInstance().pjsipManager.getAnalytics().callForwardingEnabledEvent();
        }

        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_call_forwarding");
        request.params().A("on", event.enabled ? 1 : 0);
        // TextUtils.isEmpty covers both null and "", so cf_number is left out in either case.
        if (!TextUtils.isEmpty(event.forwardingNumber)) {
            request.params().B("cf_number", event.forwardingNumber);
        }

        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_CALL_FORWARDING call.enqueue onError " + t);
                eventBus.post(new PwEvents.CallForwardingSettingsUpdated().withForwardingNumber(t.getMessage()));
            }

            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    eventBus.post(new PwEvents.CallForwardingSettingsUpdated().withForwardingEnabled());
                } else {
                    eventBus.post(new PwEvents.CallForwardingSettingsUpdated().withForwardingNumber(response.getErrorMessage()));
                }
            }
        });
    }
}
