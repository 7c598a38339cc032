package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import androidx.lifecycle.u_2;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import app.call.ApiRequest;
import app.bluetooth.audio.CallAudioRouter;
import app.renlevia.ConnectorWebSocketClient;
import events.CallTransferEvent;
import events.FlagHolder;
import events.ShutdownEvent;
import logging.Logger;
import meeting.MeetingStatus;

public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, u_2 {

    public static final String TAG = PwService.class.getSimpleName();
    private static final String CALL_STATE_IDLE = "CALL_STATE_IDLE";
    private static final String CALL_STATE_OFFHOOK = "CALL_STATE_OFFHOOK";

    /**
     * The sync mode is read once, when the service instance is created.
     */
    private ServerSyncMode settings = App.getInstance().userProfile.getSyncMode();
    private int startId;
    boolean bound;
    private boolean initialized = false;

    private final IBinder binder = new LocalBinder();

    SharedPreferences sharedPreferences;

    BroadcastReceiver broadcastReceiver;

    private boolean connected;

    private PwConnection apiClient;

    private Pjsua pjsua;
    private Executor executor2;
    private SysInfo sysInfo;
    EventBus eventBus = EventBus.d();

    /**
     * Copy-on-write lets the listeners be iterated while others are added or removed, without
     * locking.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<>();

    private int activeCallId = -1;

    private int completedElsewhereCallId = -1;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private int savedRingerMode = -1;

    private List<CodecPriorityActivity.CodecEntry> audioCodecs = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MarkSessionAsUnread evt) {
        Logger.debug(TAG, "Analytics: MarkSessionAsUnread");
        App.getInstance().repositories.analyticsRepository().recordMarkSessionAsUnread();
        ApiRequest req = new ApiRequest("chat_action_unread_session");

        req.getData().put("session_id", evt.sessionId);
        req.setAction("ACTION_UNREAD_SESSION");

        // Without a connection the request is dropped and no MarkAsUnreadResponse is produced, so
        // waiting subscribers hear nothing.
        if(apiClient != null) {
            apiClient.sendCommand(req, PwResponse.class).setResponseListener(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "Marking session as unread unsuccessful " + e);
                    // Failures are reported as a MarkAsUnreadResponse with status -1, so
                    // subscribers handle success and error through one type.
                    MarkAsUnreadResponse response = new MarkAsUnreadResponse();
                    response.setStatus(-1);
                    response.setMessage(e.getMessage());
                    eventBus.n(response);
                }

                @Override
                public void onCompleted(PwResponse markSessionAsUnreadResponse) {
                    Logger.debug(TAG, "Marking session as unread successful " + markSessionAsUnreadResponse);
                    // The reply is copied into a MarkAsUnreadResponse so it reaches subscribers of
                    // that type rather than of plain PwResponse.
                    PwResponse response = new MarkAsUnreadResponse();
                    response.setStatus(markSessionAsUnreadResponse.getStatus());
                    response.setMessage(markSessionAsUnreadResponse.getMessage());
                    response.setData(markSessionAsUnreadResponse.getData());
                    response.setId(markSessionAsUnreadResponse.getId());
                    eventBus.n(response);
                }
            });
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteCallHistory evt) {
        Logger.debug(TAG, "onEvent: deleteCallHistory");
        ApiRequest req = new ApiRequest("cmd_clear_call_history");
        req.setAction("ACTION_CLEAR_CALL_HISTORY");
        if(apiClient != null) {
            apiClient.sendCommand(req, PwResponse.class).setResponseListener(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "onError: "+ e);
                }

                @Override
                public void onCompleted(PwResponse response) {
                    Logger.debug(TAG, "onCompleted: ");
                    if(response.isSuccess()){

                        Logger.debug(TAG, "response: "+response);
                    }
                }
            });

        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MarkMissedCallSeen evt) {
        Logger.debug(TAG, "onEvent: markMissedCallSeen");
        ApiRequest req = new ApiRequest("cmd_call_history_seen");
        req.setAction("ACTION_CALL_HISTORY_SEEN");
        if(apiClient != null) {
            apiClient.sendCommand(req, PwResponse.class).setResponseListener(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "onError: "+ e);
                }

                @Override
                public void onCompleted(PwResponse response) {
                    Logger.debug(TAG, "onCompleted: MarkMissedCallSeen");
                    if(response.isSuccess()){
                        Logger.debug(TAG, "response: "+response);

                    }
                }
            });

        }
    }

    public static class CallEndedEvent {
    }

    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int bitrate) {

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShutdownEvent event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        // The cleanup below runs only after the connection reports it is torn down.
        apiClient.disconnect(new PwConnection.DestroyListener() {
            @Override
            public void onDone() {
                Logger.debug(TAG, "PwConnection.DestroyListener onDone");
                eventBus.t(PwService.this);
                try {
                    unregisterReceiver(broadcastReceiver);
                }
                catch (IllegalArgumentException e) {
                    Logger.error(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.getInstance().connectionStatus.update(false, 0, "Disconnected");
                // A logout wipes account data, the session, avatars, group icons, user data and
                // the biometric flag. Only the other path marks the service disconnected and stops
                // it.
                if (App.getInstance().userProfile.isLogoutRequested()) {
                    App.getInstance().userProfile.getAccountData().clear();
                    App.getInstance().resetSession();
                    clearAvatars();
                    GroupChatIconUtils.INSTANCE.clearIcons(getApplicationContext());
                    App.getInstance().repositories.userDataRepository().clear();
                    // reset biometric
                    App.getInstance().prefs.edit().putBoolean("BIOMETRIC_AUTHENTICATION", false).apply();
                } else {
                    connected = false;
                    // stopSelf with startId stops the service only if no later start request has
                    // arrived since.
                    stopSelf(startId);
                }
            }
        });
    }

    /**
     * Register push token
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.TokenUpdated event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        // The token is registered only while the connection is in state 4. In any other state the
        // event is dropped.
        if (apiClient != null && apiClient.isInState(4)) {
            registerPushToken(event.getToken(), App.getInstance().userProfile.getPushProfile());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallTransferEvent evt) {
        Logger.debug(TAG, "onEvent Events.TransferActiveCall");

        int id = evt.getCallId();
        int[] callIds = pjsua.enumCalls();
        // A transfer needs a real call id and at least one call known to pjsua.
        if (id != -1 && callIds != null && callIds.length > 0) {
            try {
                // For example, destination 201 becomes "sip:201@" followed by the profile's SIP
                // domain.
                pjsua.transferCall(id, "sip:" + evt.getDestination() + "@" + App.getInstance().userProfile.getSipDomain());
                // If transferCall throws, the hangup is skipped and the call stays up.
                hangupCall(id);
            } catch (PjSipException e) {
                Logger.error(TAG, "Couldn't transfer call: " + e);
                e.printStackTrace();
            }
        }
    }

    public interface CallInfoListener {
        void onCallInfo(CallInfo info);
    }

    public class LocalBinder extends Binder {
        public PwService getService() {
            // Returns this service so bound clients can call its public methods
            return PwService.this;
        }
    }

    private class CallPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
                    // A savedRingerMode of -1 means no ringer mode was saved, so there is nothing
                    // to restore.
                    if (savedRingerMode > -1) {
                        restoreRinger();
                    }
                    App.getInstance().getExecutor().execute(this::onCallsIdle);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
                    if (getCallsCount() > 0) { // we have SIP calls
                        // The SIP call count is checked when the cellular call starts ringing, not
                        // when this runs one second later. The ringer is disabled and the tone
                        // played even if the SIP calls ended in between.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disableRinger();
                                CallAudioRouter.getInstance(App.getInstance()).playInCallTone(1);
                            }
                        }, 1000L);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug(TAG, "PhoneStateListener onCallStateChanged " + CALL_STATE_OFFHOOK);
                    eventBus.n(CALL_STATE_OFFHOOK);
                    try {
                        // A cellular call went off hook, so the state is posted first and the SIP
                        // calls are then put on hold. A hold failure is only logged, and the
                        // listener keeps working.
                        holdCallsExcept(-2);
                    } catch (PjSipException e) {
                        Logger.error(TAG, "Error putting calls on hold in " + CALL_STATE_OFFHOOK);
                        e.printStackTrace();
                    }
                    break;
            }
        }

        private void onCallsIdle() {
            int count = 0;
            try {
                count = countActiveCalls();
            } catch (PjSipException e) {
                Logger.error(TAG, "Couldn't get groupActive calls count");
                e.printStackTrace();
            }

            // The reinvite happens only with exactly one active call. If counting fails, count
            // stays 0 and no reinvite is sent.
            if (count == 1) {
                try {
                    reinviteCurrentCall();
                } catch (PjSipException e) {
                    Logger.error(TAG, "Couldn't reinvite current call");
                    e.printStackTrace();
                }
            }
            // CALL_STATE_IDLE is posted even when counting or the reinvite failed.
            eventBus.n(CALL_STATE_IDLE);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "ConnectivityChangeReceiver onReceive");
            logIntent(intent, TAG + " ConnectivityChangeReceiver");

            // The tone plays on every connectivity change during SIP calls, before the new network
            // is even checked.
            if (getCallsCount() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
                        CallAudioRouter.getInstance(App.getInstance()).playInCallTone(6);
                    }
                });
            }

                int networkType = getNetworkType();
                if (networkType != -1) {
                    // we have network connection
                    // check if SIP over mobile data is enabled
                    boolean mobileDataSip = App.getInstance().prefs.getBoolean("sipOverMobile", true);
                    // On mobile data with SIP over mobile turned off (the setting defaults to
                    // true), this returns early. No account or network handling runs and no
                    // FlagHolder is posted.
                    boolean noSip = App.getInstance().isOnMobileData() && !mobileDataSip;
                    if (noSip) {
                        Logger.error(TAG, "SIP disabled on mobile data, no-op");
                        return;
                    }

                    // The network change is handled on executor2, while FlagHolder(true) is posted
                    // right away without waiting for it.
                    executor2.execute(() -> onNetworkChanged(networkType));
                    eventBus.n(new FlagHolder(true));
                } else {
                    // Losing the network is signalled only while SIP calls exist.
                    if (getCallsCount() > 0) {
                        eventBus.n(new FlagHolder(false));
                    }
                }
        }

        private void onNetworkChanged(int networkType) {
            // without a SIP account, add one; otherwise react only to a changed network type
            if (pjsua.accountGetCount() == 0) {
                try {
                    addAccount("ConnectivityChangeReceiver onReceive");
                } catch (PjSipException e) {
                    Logger.error(TAG, "Couldn't add account " + e);
                    e.printStackTrace();
                }
            } else {
                // activeCallId holds the last network type seen here. handleNetworkChange runs
                // only when the type differs from it, so repeated broadcasts for the same type do
                // nothing. Its start value of -1 never matches, because this is only reached with
                // a type other than -1.
                if (networkType != activeCallId) {
                    activeCallId = networkType;
                    handleNetworkChange();
                }
            }
        }

        private void logIntent(Intent intent, String loggerTag) {
            Logger.info(loggerTag, "action: " + intent.getAction());
            Logger.info(loggerTag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Every extra value is written to the info log.
                    Logger.info(loggerTag, "key [" + key + "]: " + extras.get(key));
                }
            } else {
                Logger.info(loggerTag, "no extras");
            }
        }
    }

    /**
     * Connection state listener
     */
    class ConnectListener implements ConnectorWebSocketClient.StateListener {
        @Override
        public void onConnectionStateChanged(ConnectorWebSocketClient.ConnectionState state) {
            if (state.equals(ConnectorWebSocketClient.ConnectionState.CONNECTED)) {
                // Every CONNECTED state starts a new single-thread executor, and all other states
                // are ignored.
                Executors.newSingleThreadExecutor().execute(() -> applyCallSettings());
            }
        }

        private void applyCallSettings() {
            MeetingStatus status = App.getInstance().repositories.meetingRepository().getMeetingStatus();
            // A null status or a null disabled flag counts as meetings being off, so the nav item
            // is removed.
            if (status != null && status.getDisabled() != null) {
                App.getInstance().userProfile.setMeetingEnabled(!status.getDisabled());
                if (status.getDisabled()) {
                    removeMeetingNavItem();
                } else {
                    addMeetingNavItem();
                }
            } else {
                App.getInstance().userProfile.setMeetingEnabled(false);
                removeMeetingNavItem();
            }
        }
    }
}
