package com.zenvavan.glocomgo.pw;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.work.WorkInfo;

import app.bluetooth.audio.CallAudioRouter;

import callevents.CallStateChangedEvent;
import events.IpChangeEvent;

import calls.CallLogger;
import calls.ShapeLayer;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.google.gson.reflect.TypeToken;
import com.snetconnect.mobile6.R;

import common.NetworkChangeEvent;
import app.notification.NotificationHelper;

import app.call.ApiRequest;
import app.call.PjsuaMultipleAccountsManager;
import app.call.VolumeKeyObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import json.JsonMessage;
import json.JsonValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.utils.PjSipException;

import sms.SmsFetchProcessedEvent;

import app.util.AppUtils;
import util.Logger;
import app.util.PermissionUtils;

import app.work.WorkManagerFacade;

/**
 * Bound service that handles PwConnection messages and pjsua callbacks. It is a LifecycleOwner
 * through ServiceLifecycleDispatcher so LiveData can be observed with the service itself.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener,
        PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();
    boolean bound;
    SharedPreferences prefs;
    BroadcastReceiver broadcastReceiver;
    Handler handler;
    private Timer timer;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private CallPhoneStateListener phoneStateListener;

    private int activeCallId2 = -1;

    private int recorderId = -1;

    private int retryCount = 0;

    private int activeCallId = -1;
    private int lastSipState = -1;
    private int completedElsewhereCallId = -1;
    private int lastRecorderState = -1;

    private Map<String, ShapeLayer> callStatsByCallId = new HashMap<>();

    private Executor executor = Executors.newFixedThreadPool(2);
    private Executor executor2;

    private ServerSyncMode settings = App.getInstance().profile.getServerSyncMode();

    private boolean busy = false;

    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<>();

    private PwConnection apiClient;
    private VolumeKeyObserver jsonClient;
    private Pjsua pjsua;
    private PjsuaMultipleAccountsManager accountManager;

    private CallAudioRouter avatarStore;
    private final IBinder binder = new LocalBinder();
    private boolean inCallMode;

    private static String answerAfterHeader = "answer-after=0";
    private static String glocomIdHeader = "x-glocom-id";
    private final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);

    public int ipChangeOpType;
    int lastState = -1;
    EventBus eventBus = EventBus.getDefault();
    private boolean initialized = false;

    private List<CodecPriorityActivity.CodecEntry> audioCodecs = null;
    private List<CodecPriorityActivity.CodecEntry> codecPriorities = null;

    private ConnectListener cache = new ConnectListener();

    public List<CodecPriorityActivity.CodecEntry> getAudioCodecs() {
        if (audioCodecs == null) {
            setupAudioCodecs();
        }

        // Returns a copy so callers cannot reorder or change the cached list.
        return new ArrayList<>(audioCodecs);
    }

    @Override
    public void onDisconnected(boolean manual, Throwable e) {
        Logger.debug(TAG, "onPwDisconnected manualDisconnect=" + manual + " error=" + e);
        busy = false;
    }

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    @Override
    public void onMessages(List<JsonMessage> messages) {
        // Below version seven the whole batch is dropped and the user logged out. None of the
        // follow-up sync steps run.
        if (!isVersionAtLeastSeven()) {
            App.getInstance().logOut(null);
            return;
        }

        handleActions(messages);
        GroupChatIconUtils.INSTANCE.recreateAllAvatars(App.getInstance().getApplicationContext(),
                App.getInstance().roomDb.groupChatDao(), App.getInstance().profile);
        App.getInstance().settingsManagerQ.refresh();
        requestInitialSync();
        uploadPublicKey();
        App.getInstance().pjsipManager.refreshAfterLogin();
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry.getLifecycle();
    }

    public List<CodecPriorityActivity.CodecEntry> getVideoCodecs() {
        if (codecPriorities == null) {
            setupLegacyCodecs();
        }

        return new ArrayList<>(codecPriorities);
    }

    /**
     * Returns the live map, not a copy, so callers see and can change it.
     */
    public Map<String, ShapeLayer> getRemoteContacts() {
        return callStatsByCallId;
    }

    /**
     * Returns an empty list when pjsua reports no calls. A failure on any single call aborts the
     * whole list.
     */
    public List<CallInfo> getCalls() throws PjSipException {
        Logger.debug(TAG, "getCalls");
        List<CallInfo> result = new ArrayList<>();
        int[] ids = pjsua.enumCalls();
        Logger.debug(TAG, "callIds=" + Arrays.toString(ids));
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                CallInfo ci = pjsua.callGetInfo(id);
                result.add(ci);
            }
        }
        return result;
    }

    public int getCallsCount() {
        Logger.debug(TAG, "getCallsCount");
        // Returns 0 while pjsua is not yet set, instead of throwing.
        return pjsua != null ? pjsua.callGetCount() : 0;
    }

    public void reAddAccount() {
        Logger.debug(TAG, "reAddAccount");
        executor2.execute(this::readdAccount);
    }

    public void registerCallStateListener(CallInfoListener listener) {
        Logger.debug(TAG, "registerCallStateListener");
        // Duplicate registrations are ignored. The copy-on-write list lets listeners be added
        // while callbacks iterate it.
        if (listeners.contains(listener))
            Logger.warn(TAG, "CallStateListener already registered");
        else
            listeners.add(listener);
    }

    public void reinviteCall(int callId) throws PjSipException {
        Logger.debug(TAG, "reinviteCall callId=" + callId);
        pjsua.callReinvite(callId);
        // Remembered so that IP change op 5 can re-invite the same call. It is cleared to -1 when
        // any call reaches DISCONNECTED.
        activeCallId2 = callId;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind");
        return binder;
    }

    void registerNetworkReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "onReceive android.net.conn.CONNECTIVITY_CHANGE");
                // initialized is set to true only in onDestroy, so a true value here means the
                // service is already destroyed. The receiver then disables the service instead of
                // reconnecting.
                if (initialized) {
                    Logger.warn(TAG, "PwService destroyed, not handling network change");
                    disableService();
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                NetworkChangeEvent updateNetworkType = new NetworkChangeEvent();
                updateNetworkType.reset();

                if (activeNetwork != null) {
                    Logger.info(TAG, "currentNetworkType: " + lastState +
                            "  activeNetwork type: " + activeNetwork.getType());
                    // Only a change of network type reconnects and posts an event. Repeated
                    // broadcasts for the same type are ignored.
                    if (lastState != activeNetwork.getType()) {
                        lastState = activeNetwork.getType();
                        // Reconnect only for a logged-in profile that is not in the middle of
                        // logging out.
                        if (App.getInstance().profile.isLoggedIn() && !App.getInstance().profile.isLoggingOut()) {
                            Logger.debug("TAG", "onReceive:Create and connect network changed");
                            connect();
                        }

                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            updateNetworkType.setMobile();
                        } else updateNetworkType.setWifi();
                        eventBus.post(updateNetworkType);

                    }
                } else {
                    // Reset to -1 so the next network of any type counts as a change and triggers
                    // connect() again.
                    lastState = -1;
                    App.getInstance().settingsManagerQ
                            .updateStatus(false, 0, "Network not available");


                    if (apiClient != null) {
                        apiClient.destroy(new PwConnection.StopCallback() {
                            @Override
                            public void onStopped() {
                                Logger.debug(TAG, "PwConnection destroyed, no network connectivity");
                            }
                        });
                    }
                    disableService();
                    eventBus.post(new NetworkChangeEvent(-1));

                }
            }
        };


        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Returns -1 with no active network, the same value lastState uses for no network.
     */
    int getNetworkType2() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else {
            return -1;
        }

    }

    /**
     * Synchronized, together with the isRegistered flag, so the same observer is never registered
     * twice.
     */
    public synchronized void registerVolumeClickListener() {
        Context context = getBaseContext();
        if (context != null && jsonClient != null && !jsonClient.isRegistered()) {
            Logger.debug(TAG, "printLooper: registerVolumeClickListener: registring ...");
            context.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, jsonClient);
            jsonClient.setRegistered(true);
        }
    }


    @Override
    public void onBitrateChanged(int newBitrate) {
        Logger.debug(TAG, "onBitrateChanged newBitrate=" + newBitrate);
        // The latest bitrate is kept in retryCount.
        retryCount = newBitrate;

        eventBus.post(new BitrateChangedEvent(newBitrate));
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.debug(TAG, "onCallCompletedElsewhere callId=" + callId);

        // Only one id is kept. A second call completed elsewhere before the first disconnects
        // overwrites it.
        completedElsewhereCallId = callId;
    }

    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.debug(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.warn("TEMPORARY_NAME", "onCallState callId=" + callId + " callInfo=" + callInfo);
        // The extension is stored per call id only when one can be parsed from the remote info.
        String ext = AppUtils.getExtension(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.debug(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            App.getInstance().presenceStore.getCallExtensions().put(callInfo.getCallId(), ext
            );
        }

        Logger.debug(TAG, "informing " + listeners.size() + " listeners..");

        // Listeners are always called on the main thread, whatever thread the pjsua callback
        // arrives on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallInfoListener listener : listeners) {
                    listener.onCallInfo(callInfo);
                }
            }
        });

        // invite states: 1 = CALLING, 4 = CONNECTING, 5 = CONFIRMED, 6 = DISCONNECTED
        if (callInfo.getInvState() == 1 || callInfo.getInvState() == 4) {
            NotificationHelper.getInstance(this).showOngoingCallNotification(callInfo);
        } else if (callInfo.getInvState() == 5) {
            // Stats collection starts once the call is confirmed.
            startCallStatsCollecting(callInfo);
            NotificationHelper.getInstance(this).showOngoingCallNotification(callInfo);
            EventBus.getDefault().post(new CallStateChangedEvent());
        } else if (callInfo.getInvState() == 6) {
            App.getInstance().presenceStore.getIncomingCalls().remove(callInfo.getCallId());
            Logger.debug(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId2 = -1;

            // lastRecorderState holds a call id here, not a state, and is compared against the
            // disconnected call's id.
            if (callInfo.getId() == lastRecorderState) {
                CallAudioRouter.getInstance(this).resetCallAudio();
                lastRecorderState = -1;
            }
            // recorderId above -1 means a recorder exists. It is released on the executor, off the
            // callback thread.
            if (recorderId > -1) {
                executor2.execute(this::destroyRecorder);
            }

            inCallMode = false;

            try {
                // Audio is stopped and the stats timer cancelled only when no active calls remain.
                // If counting throws, both stay as they are.
                if (countActiveCalls() == 0) {
                    CallAudioRouter.getInstance(this).stopCallAudio();

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            NotificationHelper.getInstance(this).cancelCallNotification(callInfo.getRemoteInfo());

            // check if we missed a call and should show notification
            if (callInfo.isRemoteOffer()) {
                boolean ignoredCallDisconnected = false;

                if (callInfo.getLastStatusText().equals("Normal call clearing")) {
                    CallLogger logger = CallLogger.getInstance();
                    // A remote-offered call cleared normally is logged with 0 if it ever
                    // connected, and otherwise with 2, the same code used for declined and missed
                    // calls.
                    logger.logCall(callInfo, callInfo.getConnectDuration() != 0 ? 0 : 2);
                } else if (callInfo.getLastStatusText().equals("Decline")) {
                    Logger.debug(TAG, "onCallState: call Declined");
                    CallLogger logger = CallLogger.getInstance();
                    logger.logCall(callInfo, 2);

                } else {
                    // Call Completed elsewhere
                    if (callId == completedElsewhereCallId){
                        Logger.warn(TAG, "Call completed elsewhere");
                        completedElsewhereCallId = -1;
                        ignoredCallDisconnected = true;
                    }
                    if (!ignoredCallDisconnected) {
                        CallLogger logger = CallLogger.getInstance();
                        logger.logCall(callInfo, 2);

                        NotificationHelper.getInstance(this).showMissedCallNotification(callInfo);
                    }
                }
            } else {
                CallLogger logger = CallLogger.getInstance();
                logger.logCall(callInfo, 1);
            }

            eventBus.post(new CallStateChangedEvent());
            eventBus.post(new CallEndedEvent());
        }


        // LET GO ALL LOCKS ON NO ACTIVE CALLS SIDE
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int c = pjsua.callGetCount();
                Logger.debug(TAG, "calls count: " + c);
                if (c == 0) {
                    Logger.debug(TAG, "No more calls, releasing locks...");
                    App.getInstance().releaseLocks();
                }
            }
        }, 1000);

        // HANDLE AUDIO ROUTING ON NO INCOMING CALLS SIDE
        try {
            // With no calls the loop never runs, incoming stays false, and ringing is stopped.
            List<CallInfo> activeCalls = getCalls();

            boolean incoming = false;
            for (CallInfo ai : activeCalls) {

                boolean atx = App.getInstance().presenceStore.getIncomingCalls().get(ai.getCallId()) != null;

                if (callInfo.isIncoming() || (callInfo.isEarly() && atx)) {
                    incoming = true;
                }
            }
            if (!incoming) {
                avatarStore.stopRinging();
            }

        } catch (PjSipException e) {
            e.printStackTrace();
        }

    }

    public interface CallInfoListener {
        void onCallInfo(CallInfo callInfo);
    }


    public static class CallEndedEvent {
    }

    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int newBitrate) {
        }
    }

    @Override
    public void onCallTsxState(int callId, CallInfo callInfo) {
        Logger.debug(TAG, "onCallTsxState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        initialized = false;
        handler = new Handler();
        // Published globally until onDestroy clears it.
        App.getInstance().pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Seed lastState before registering the receiver. CONNECTIVITY_ACTION is a sticky
        // broadcast, so the first delivery reports the current network, and it must match
        // lastState or it would count as a change and trigger connect().
        lastState = getNetworkType2();
        registerNetworkReceiver();
        eventBus.register(this);

        NotificationHelper.getInstance(this).createNotificationChannels();
        NotificationHelper.getInstance(this).setService(this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        activeCallId = getNetworkType();
        registerConnectivityChangeReceiver();

        avatarStore = CallAudioRouter.getInstance(this);
        avatarStore.startBluetoothMonitoring();

        this.setupAudioCodecs();

        this.setupLegacyCodecs();

        // executor2 must be assigned before anything is queued on it. reAddAccount and call
        // callbacks also rely on it being set here.
        executor2 = App.getInstance().getExecutor();
        // startPjsip must run before getPjsua, or pjsua and the accounts manager would get no
        // instance.
        App.getInstance().startPjsip();
        pjsua = App.getInstance().getPjsua();
        accountManager = new PjsuaMultipleAccountsManager(pjsua);
        executor2.execute(this::startSipAndAccount);

        // The phone state listener is registered only with READ_PHONE_STATE granted; onDestroy
        // checks the same permission.
        boolean hasPhoneStatePermission = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (hasPhoneStatePermission && telephonyManager != null) {
            phoneStateListener = new CallPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        registerEvents();
        // The dispatcher must reach STARTED before the observe(this) call below, because LiveData
        // only delivers to observers whose lifecycle owner is at least STARTED.
        lifecycleRegistry.onServicePreSuperOnCreate();
        lifecycleRegistry.onServicePreSuperOnStart();

        WorkManagerFacade.getInstance(this).getWorkInfosForUniqueWorkLiveData(ChatFileWorkerManager.WORKER_TAG).observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> chatFileWorkerInfos) {
                boolean active = false;
                if (chatFileWorkerInfos != null) {
                    for (WorkInfo workInfo : chatFileWorkerInfos) {
                        // Any RUNNING worker marks chat file work as active. A null list counts as
                        // inactive.
                        if (workInfo.getState() != null && workInfo.getState().equals(WorkInfo.State.RUNNING)) {
                            active = true;
                            break;
                        }
                    }
                }
                ChatFileWorkerManager.getInstance().setActive(active);
            }
        });

        // Created last, so registerVolumeClickListener does nothing if called earlier in onCreate.
        jsonClient = new VolumeKeyObserver(this, new Handler());
        App.getInstance().pjsipManager.getConnectorClient().addStateListener(cache);

    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // From here on, any connectivity broadcast still delivered only disables the service.
        initialized = true;
        // Moves the lifecycle to destroyed, which removes the WorkInfo LiveData observer
        // registered in onCreate.
        lifecycleRegistry.onServicePreSuperOnDestroy();
        eventBus.unregister(this);
        App.getInstance().pwService = null;
        CallAudioRouter.getInstance(this).stopRinging();
        CallAudioRouter.getInstance(this).stopCallAudio();

        // Destruction is asynchronous; busy and the status are updated only in the stop callback.
        if (apiClient != null)
            apiClient.destroy(new PwConnection.StopCallback() {
                @Override
                public void onStopped() {
                    busy = false;
                    if (App.getInstance().settingsManagerQ != null) {
                        App.getInstance().settingsManagerQ.updateStatus(false, -1, "Service destroyed");
                    }
                    Logger.debug(TAG, "PwConnection destroyed");
                }
            });

        // unregisterReceiver throws if the receiver was never registered, so a failure here is
        // only logged.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Logger.warn(TAG, "networkBroadcastReceiver not registered");
        }

        boolean hasPhoneStatePermission = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Mirrors the registration in onCreate. The listener exists only if permission was granted
        // then.
        if (hasPhoneStatePermission && telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        NotificationHelper.getInstance(this).cancelOngoingCalls();

        unregisterConnectivityReceiver();

        App.getInstance().settingsManagerQ.postStatus(false, 0, getString(R.string.network_disconnected));

        if(avatarStore != null) {
            avatarStore.shutdown();
        }

        // pjsua is torn down on the executor rather than on the main thread.
        executor2.execute(this::destroyPjsua);

        App.getInstance().pjsipManager.disconnect();
        App.getInstance().pjsipManager.getConnectorClient().removeStateListener(cache);

        // super.onDestroy comes last, after the lifecycle dispatcher and all cleanup.
        super.onDestroy();
    }

    @Override
    public void onDisconnectedCallStats(int callId, CallStats callStats) {
        Logger.debug(TAG, "onDisconnectedCallStats callId=" + callId + " callStats=" + callStats);
    }

    @Override
    public void onDtmf(int callId, int dtmf) {
        Logger.debug(TAG, "onDtmf callId=" + callId + " dtmf=" + dtmf);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SmsFetchProcessedEvent event) {
        // Nothing to acknowledge without event ids.
        if (event.getEventIds() == null || event.getEventIds().isEmpty()) {
            return;
        }

        Logger.debug(TAG, "onEvent SmsFetchProcessedEvent");
        ApiRequest apiRequest = new ApiRequest("cmd_sms_ack");
        apiRequest.getParams().addProperty("actionid", "ACTION_ACK");
        apiRequest.setActionId("ACTION_ACK");

        JsonValue ids = App.getInstance().gson.toJsonTree(event.getEventIds(),
                new TypeToken<List<Integer>>() {
                }.getType());
        // The ack is sent only when the ids serialize to a JSON array. message_ids is optional and
        // added only when present and an array.
        if (!ids.isArray()) {
            return;
        }
        apiRequest.getParams().add("event_ids", ids.getAsArray());

        if (event.getMessageIds() != null && !event.getMessageIds().isEmpty()) {
            JsonValue messageIds = App.getInstance().gson.toJsonTree(event.getMessageIds(),
                    new TypeToken<List<Integer>>() {
                    }
                            .getType());
            if (messageIds.isArray()) {
                apiRequest.getParams().add("message_ids", messageIds.getAsArray());
            }
        }

        // The outcome is only logged, and a failed ack is not retried.
        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(
                new PwCommand.ResponseListener<PwResponse>() {
                    @Override
                    public void onError(Throwable t_) {
                        Logger.debug(TAG, "onError: cmd_sms_ack");
                    }

                    @Override
                    public void onResult(PwResponse response) {
                        Logger.debug(TAG, "onCompleted: cmd_sms_ack");
                    }
                });
    }

    @Override
    public void onIncomingCall(int accountId, int callId, final CallInfo callInfo, String rxDataInfo) {
        Logger.debug(TAG, "onIncomingCall accountId=" + accountId + " callId=" + callId + " callInfo=" + callInfo + " rxDataInfo=" + rxDataInfo);

        SharedPreferences settings = App.getInstance().prefs;

        // An ignored call returns before it is recorded in presenceStore, so it is neither
        // tracked, answered nor rejected here.
        boolean ignoreCalls = settings.getBoolean("IGNORE_INCOMING_CALLS", false);
        if (ignoreCalls) {
            return;
        }

        String ext = AppUtils.getExtension(callInfo.getRemoteInfo());
        // The header value is stored by extension and by call id only when present.
        String suid = extractValue(rxDataInfo, glocomIdHeader);

        if(!TextUtils.isEmpty(suid))
        {
            App.getInstance().presenceStore.getGlocomIdsByExtension().put(ext, suid);
            App.getInstance().presenceStore.getGlocomIdsByCallId().put(callInfo.getCallId(), suid);
        }

        App.getInstance().presenceStore.getIncomingCalls().put(callInfo.getCallId(), callInfo.getRemoteInfo());


        // The new call is already counted by pjsua here, so a length of 1 means no other call
        // exists.
        int[] cs = pjsua.enumCalls();

        Logger.debug(TAG, "existing calls count: " + cs.length);

        // Auto-answer only when the answer-after header is present and this is the only call. A
        // second call always goes through the ringing or waiting path.
        if (extractValue(rxDataInfo, answerAfterHeader).contains(answerAfterHeader) && cs.length == 1) {
            Logger.debug(TAG, "Analytics don't register auto answer events");
            Logger.debug(TAG, "Answering call automatically...");

            // Locks taken here are released by the delayed check in onCallState once pjsua reports
            // zero calls.
            App.getInstance().acquireLocks();

            try {
                // 200 answers the call.
                pjsua.answerCall(callId, 200);
                CallAudioRouter.getInstance(this).startCallAudio();

                Intent intent = OngoingCallActivity.getStartIntent(this, callId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            int callCount = getCallsCount();

            // Ring normally only for the sole call with no cellular call in progress. Otherwise
            // play the call-waiting tone.
            if (callCount == 1 && !isPhoneInCall()) {
                CallAudioRouter.getInstance(this).startRinging("");
            } else {

                // With call waiting turned off (it is on by default), a second incoming call is
                // rejected with 486 and no incoming-call screen is shown.
                if (callCount > 1 && !App.getInstance().prefs.getBoolean("CALL_WAITING_ENABLED", true)) {
                    try {
                        // 486 Busy Here
                        pjsua.answerCall(callId, 486);
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                CallAudioRouter.getInstance(this).playCallWaitingTone(1);
            }

            startActivity(IncomingCallActivity.getStartIntent(this, callId));
            NotificationHelper.getInstance(this).showOngoingCallNotification(callInfo);
        }
    }

    @Override
    public void onIpChangeProgress(int ipChangeOpType, boolean b, IpChangeOpInfo ipChangeOpInfo) {
        Logger.debug(TAG, "onIpChangeProgress ipChangeOpType=" + ipChangeOpType + " status=" + b + " opInfo=" + ipChangeOpInfo);
        this.ipChangeOpType = ipChangeOpType;

        eventBus.post(new IpChangeEvent(ipChangeOpType, b, ipChangeOpInfo));

        // op 5: calls are being re-invited after the IP change
        if (getCallsCount() > 0 && ipChangeOpType != 0 && ipChangeOpType != 5) {

        } else if (ipChangeOpType == 5) {
            if (activeCallId2 != -1) {

                // activeCallId2 is read when the runnable runs, one second later, not when it is
                // posted. A call disconnected in between leaves it at -1.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reinviteCall(activeCallId2);
                        } catch (PjSipException e) {
                            Logger.error(TAG, "Error reinviting call " + activeCallId2 + " after IP change ops");
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(TAG, "onRebind");
    }


}
