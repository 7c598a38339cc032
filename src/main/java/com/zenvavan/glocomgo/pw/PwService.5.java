package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.pw.model.FetchPresenceResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.ChatFileSyncResponse;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.chat.FetchAllSessionsResponse;
import com.zenvavan.glocomgo.ui.chat.FetchParticipantsResponse;
import com.zenvavan.glocomgo.ui.chat.FetchSessionResponse;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.snetconnect.mobile6.R;

import app.call.ApiRequest;
import core.SipAccountManager;
import core.VolumeObserver;
import db.ChatJob;
import db.ExtensionEntity;
import util.Logger;
import util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Service that takes PwConnection messages and pjsua call events and drives chat sync, presence,
 * extension and call requests against the server.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {

    public static final String TAG = PwService.class.getSimpleName();

    BroadcastReceiver broadcastReceiver;

    EventBus eventBus = EventBus.getDefault();

    private PwConnection apiClient;
    private VolumeObserver jsonClient;

    private boolean connected;
    boolean bound;
    int lastState = -1;

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    private ServerSyncMode settings = App.get().profile.getSyncMode();

    private SysInfo sysInfo;

    private final IBinder binder = new LocalBinder();

    private SipAccountManager accountManager;
    private Pjsua pjsua;

    private Executor executor = Executors.newFixedThreadPool(2);

    SharedPreferences prefs;
    private int startId;
    private boolean busy = false;

    /**
     * Iteration runs over a snapshot, so listeners can be removed while callbacks are being
     * delivered.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private int lastCallState = -1;
    private int lastMediaState = -1;
    private int reconnectAttempts = 0;
    private int activeCallId2 = -1;

    @Override
    public void onConnected() {
        Logger.debug(TAG, "onPwConnected");

        // Without an existing client the connection is set up through connect() instead of
        // starting a session.
        if (apiClient != null) {
            apiClient.startSession();
        } else {
            connect();
        }
    }

    @Override
    public void onError(Throwable error) {

        Logger.debug(TAG, "onPwConnectionError error=" + error);
    }

    public synchronized void unregisterVolumeClickListener() {
        Context context = this.getBaseContext();
        // The context can be null before the service is attached; the registered flag keeps this
        // from unregistering twice and allows a later re-register.
        if (context != null && jsonClient != null && jsonClient.isRegistered()) {
            Logger.debug(TAG, "printLooper: unregisterVolumeClickListener: unregistring");
            context.getContentResolver().unregisterContentObserver(jsonClient);
            jsonClient.setRegistered(false);
        }
    }

    public void startChatSync() {

        prepareChatSync();

        App.get();
        // With no chat sessions stored locally the last sync time is reset to 0, forcing the full
        // file sync of 20 items below.
        if (App.instance.chatSessionDao().findFirst() == null) {
            App.get().profile.setLastChatSyncTime(0L);
        }

        long lastTs =  App.get().profile.getLastChatSyncTime();
        // The sync time is in nanoseconds: a sync within the last 86400000000000 ns (24 h) gets
        // the incremental session sync, and anything older or never synced gets the file sync.
        if (lastTs > 0) {
            // if last sync was less than 24 hours ago
            if (lastTs > TimeUtil.nowNanos() - 86400000000000L) {
                syncChatSessions();
            }
            else {
                syncChatFiles();
            }
        }
        else {
            syncChatFiles();
        }
    }

    public void syncChatSessions() {

        ApiRequest messageObj = new ApiRequest("chat_action_sessions");
        messageObj.params().putString("actionid", "ACTION_SESSIONS");
        long lastSyncTime =  App.get().profile.getLastChatSyncTime();
        if (lastSyncTime > 0)
            messageObj.params().putNumber("modified_since", lastSyncTime);
        messageObj.setActionId("ACTION_SESSIONS");
        PwCommand call = this.apiClient.createTypedRequest(messageObj, FetchAllSessionsResponse.class);
        call.setTimeout(300L);
        // beginChatSync is paired with endChatSync through setChatSyncing, which every listener
        // branch here calls.
        apiClient.beginChatSync();
        call.execute(new PwCommand.ResponseListener<FetchAllSessionsResponse>() {
            @Override
            public void onError(Throwable throwable) {
                setChatSyncing(false);
                disableService();
                enableSecondaryService();
            }

            @Override
            public void onResult(FetchAllSessionsResponse response) {

                if (response.isSuccess()) {
                    App.get().chatAvailability.setDisabled(false);
                    ChatSyncManager.getInstance().onSessionsFetched(response);
                    setChatSyncing(true);
                }
                else if (response.getCode() == 169) {
                    App.get().chatAvailability.setDisabled(true);
                    setChatSyncing(false);
                }
                else {
                    setChatSyncing(false);
                }
            }

        });
    }

    public void syncChatFiles() {
        ApiRequest messageObj = new ApiRequest("chat_action_sync");
        messageObj.params().putString("actionid", "CHAT_ACTION_FILE_SYNC");
        long lastTs =  App.get().profile.getLastChatSyncTime();
        if (lastTs > 0) {
            messageObj.params().putNumber("modified_since", lastTs);
        } else {
            messageObj.params().putNumber("count", 20);
        }
        messageObj.setActionId("CHAT_ACTION_FILE_SYNC");

        PwCommand call = this.apiClient.createTypedRequest(messageObj, ChatFileSyncResponse.class);
        call.setTimeout(300L);

        apiClient.beginChatSync();
        call.execute(new PwCommand.ResponseListener<ChatFileSyncResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.error(TAG, "" + throwable.getLocalizedMessage());
                setChatSyncing(false);
                disableService();
                enableSecondaryService();
            }

            @Override
            public void onResult(ChatFileSyncResponse chatSyncResponse) {

                // On success this listener does not call setChatSyncing, so endChatSync is not
                // called here.
                if (chatSyncResponse.isSuccess()) {
                    App.get().chatAvailability.setDisabled(false);
                    ChatSyncManager.getInstance().onFileSyncResult(chatSyncResponse);
                }
                else {
                    setChatSyncing(false);
                    // Code 1002 posts ChatFileSyncFailed and disables the service; code 169 only
                    // marks chat disabled.
                    if (chatSyncResponse.getCode() == 1002) {
                        EventBus.getDefault().post(new PwEvents.ChatFileSyncFailed());
                        disableService();
                    }
                    else if (chatSyncResponse.getCode() == 169) {
                        App.get().chatAvailability.setDisabled(true);
                    }
                }
            }
        });

    }

    public synchronized void executePendingChatSyncJob() {

        // Only one message-fetch job may be in flight; every path below clears busy again, whether
        // the job is missing, has no session, returns a result or fails.
        if (busy) {
            Logger.warn(TAG, "executePendingChatSyncJob: SYNC ALREADY RUNNING");
            return;
        }

        busy = true;

        // The synchronized block only covers the busy check and set; the job itself runs on the
        // chat executor, one job per call.
        App.get().getExecutors().chat().execute(() -> {
            ChatJob session = App.instance.chatJobDao().nextJob();
            // A null job means the queue is drained, which is reported through onPendingJobsDone.
            if (session != null) {

                // A job whose session is no longer stored locally is deleted without a request,
                // and an event is posted instead of fetching.
                if (App.instance.chatSessionDao().findSession(session.getSessionId()) == null) {
                    App.instance.chatJobDao().deleteJob(session.getId());
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    busy = false;
                }
                else {
                    ApiRequest messageObj = new ApiRequest("chat_action_messages");
                    // The session id inside the action id keeps concurrent fetches for different
                    // sessions apart.
                    messageObj.params().putString("actionid", "ACTION_FETCH_" + session.getSessionId());
                    messageObj.params().putString("session_id", session.getSessionId());
                    messageObj.params().putNumber("count", 20);
                    // Direction 2 fetches "down"; every other value fetches "up".
                    if (session.getDirection() == 2) {
                        messageObj.params().putString("direction", "down");
                    } else {
                        messageObj.params().putString("direction", "up");
                    }
                    if (session.getLastMessageId() != null) {
                        messageObj.params().putString("last_msg_id", session.getLastMessageId());
                    }
                    messageObj.setActionId("ACTION_FETCH_" + session.getSessionId());
                    PwCommand call = apiClient.createTypedRequest(messageObj, FetchChatMessagesResponse.class);
                    Logger.warn(TAG, "FETCH: " + (session.getSessionId() + " -- " + session.getDirection()));
                    call.setTimeout(300L);
                    call.execute(new PwCommand.ResponseListener<FetchChatMessagesResponse>() {
                        @Override
                        public void onResult(FetchChatMessagesResponse response) {

                            busy = false;
                            if (response.isSuccess())
                                ChatSyncManager.getInstance().onMessagesFetched(session, response);
                            else
                                ChatSyncManager.getInstance().onFetchJobFailed(session.getId());
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger.warn(TAG, "Error doing chat msg job:" + throwable.getMessage());
                            // The failure is reported only while busy is still set, so a job whose
                            // onResult already ran is not failed a second time.
                            if (busy) {
                                busy = false;
                                ChatSyncManager.getInstance().onFetchJobFailed(session.getId());
                            }
                        }
                    });
                }
            }
            else {
                busy = false;
                ChatSyncManager.getInstance().onPendingJobsDone();
            }
        });
    }

    public void fetchChatSession(String sessionId) {

        ApiRequest messageObj = new ApiRequest("chat_action_get_session");
        messageObj.params().putString("actionid", "ACTION_GET_SESSION");
        messageObj.params().putString("session_id", sessionId);
        messageObj.setActionId("ACTION_GET_SESSION");
        PwCommand call = this.apiClient.createTypedRequest(messageObj, FetchSessionResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchSessionResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchSessionResponse response) {
                // The session is stored on the chat executor and then pending fetch jobs resume,
                // in that order.
                if (response.hasSession()) {
                    App.get().getExecutors().chat().execute(() -> {
                        ChatSyncManager.getInstance().onSessionFetched(response.getSession());
                        executePendingChatSyncJob();
                    });
                }
            }
        });
    }

    public void fetchChatParticipants(final long conf_fw_id, final String sessionId) {

        ApiRequest messageObj = new ApiRequest("chat_action_participants");
        messageObj.params().putString("actionid", "CP_" + sessionId);
        messageObj.params().putString("session_id", sessionId);
        messageObj.setActionId("CP_" + sessionId);
        // The request is built before this check, but without a client nothing is sent.
        if (apiClient == null)
            return;

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchParticipantsResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchParticipantsResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchParticipantsResponse response) {

                ChatSyncManager.getInstance().onParticipantsFetched(conf_fw_id, sessionId, response);

            }
        });
    }

    public void fetchConferenceParticipants(final long conf_fw_id, final String sessionId) {
        ApiRequest messageObj = new ApiRequest("chat_action_participants");
        // The CPG_ prefix keeps these action ids apart from fetchChatParticipants, which uses CP_
        // for the same session.
        messageObj.params().putString("actionid", "CPG_" + sessionId);
        messageObj.params().putString("session_id", sessionId);
        messageObj.setActionId("CPG_" + sessionId);

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchParticipantsResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchParticipantsResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchParticipantsResponse response) {

                ChatSyncManager.getInstance().onParticipantsFetched(conf_fw_id, sessionId, response);

                if (response.getParticipants() == null || response.getParticipants().size() == 0)
                    return;

                final ArrayList<String> idList = new ArrayList<>();
                for (FetchParticipantsResponse.Participant p : response.getParticipants()) {
                    // The own chat user is left out, so a chat with only oneself starts no
                    // conference.
                    if (!App.get().profile.getChatUserId().equals(p.getId()))
                        idList.add(p.getId());
                }

                if (idList.size() < 1)
                    return;

                App.get().getExecutors().io().execute(new Runnable() {
                    @Override
                    public void run() {
                        App.get();
                        // The lookup runs on the io executor; only participants that map to stored
                        // extensions are invited, and with none mapped no event is posted.
                        List<ExtensionEntity> mappedExtensions = App.instance.extensionDao().findByIds(idList);
                        if (mappedExtensions != null && mappedExtensions.size() > 0) {
                            ArrayList<String> extensions = new ArrayList<>();
                            for (ExtensionEntity eapiExtension : mappedExtensions) {
                                extensions.add(eapiExtension.getExtension());
                            }

                            PwEvents.StartConference startConference = new PwEvents.StartConference();
                            startConference.setExtensions(extensions);
                            startConference.setFromChat(true);
                            EventBus.getDefault().post(startConference);
                        }
                    }
                });
            }
        });
    }

    public interface CallInfoListener {
        void onCallInfo(CallInfo callInfo);
    }

    public void focusCall(int callId) throws PjSipException {

        Logger.debug(TAG, "focusCall callId=" + callId);

        int[] list = pjsua.enumCalls();

        // The chosen call is re-invited and every other call is put on hold; a callId not in the
        // list leaves all calls on hold.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == callId) {
                pjsua.callReinvite(list[i]);
            }
            else {
                pjsua.callSetHold(list[i], null);
            }
        }
    }

    public void transferReplaceCall(int callId, int dstCallId) throws PjSipException {
        pjsua.transferReplaceCall(callId, dstCallId);
    }

    public void hideForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Only calls in the confirmed state (5) count as active.
     */
    public int countActiveCalls() throws PjSipException {
        int count = 0;

        for (CallInfo ci :
                getCalls()) {
            // 0 = no invite session, 5 = confirmed
            if (ci.getInvState() != 0) {
                if (ci.getInvState() == 5) count++;
            }
        }

        return count;
    }

    public void fetchCalls() {

        Logger.debug(TAG, "fetchCalls");

        ApiRequest message = new ApiRequest("cmd_calls");
        message.setActionId("ACTION_CALLS");

        PwCommand call = apiClient.createTypedRequest(message, CallsResponse.class);
        call.execute(new PwCommand.ResponseListener<CallsResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.debug(TAG, "call.enqueue onError " + throwable);
                // Failures are still posted as ActiveCallsFetched with code -1 so subscribers
                // always get a reply.
                final PwEvents.PwResponse pwResponse = new PwEvents.ActiveCallsFetched();
                pwResponse.setMessage(throwable.getMessage());
                pwResponse.setCode(-1);
                eventBus.post(pwResponse);
            }

            @Override
            public void onResult(CallsResponse callsResponse) {

                Logger.debug(TAG, "ACTION_CALLS call.enqueue onCompleted: " + callsResponse);
                Logger.debug(TAG, "ACTION_CALLS success: " + callsResponse.isSuccess());

                // A non-success response leaves callsManager unchanged but is still posted.
                if (callsResponse.isSuccess()) {
                    App.get().callsManager.setCalls(callsResponse.getCalls());
                    updateConferences(callsResponse.getConferences());
                }
                Logger.debug(TAG, "calls in callsManager: " + App.get().callsManager.getCalls());
                eventBus.post(new PwEvents.ActiveCallsFetched().withResponse(callsResponse));
            }
        });
    }

    public int makeCall(String callee, boolean isVideo, boolean inviteToConference) throws
            PjSipException {


        Logger.debug(TAG, "makeCall callee=" + callee);

        Logger.debug(TAG, "Analytics outgoing_event");

        App.get().analytics.calls().logOutgoingCall(isVideo, inviteToConference);

        // A native phone call blocks VoIP dialling with an exception rather than a -1 return.
        if (isPhoneInCall()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }

        prepareOutgoingCall();

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        ServerSyncMode syncMode = App.get().profile.getSyncMode();
        String uri = "sip:" + callee + "@" + App.get().profile.getSipDomain(syncMode);
        if (callee.startsWith("*")) {
            uri = "sip:" + callee + "@" + App.get().profile.getSipDomain(syncMode);
        }

        if (App.get().prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            boolean isAlways = App.get().prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false);
            String idNumber = App.get().prefs.getString("CALLER_ID_NUMBER", "");
            // Unless "always" is set, the chosen caller ID is one-shot: prefs are reset to
            // disabled and to the own extension, but idNumber was read first, so this call still
            // uses it.
            if (!isAlways) {
                App.get().prefs.edit()
                        .putBoolean("CALLER_ID_NUMBER_ENABLED", false)
                        .putString("CALLER_ID_NUMBER", App.get().profile.getExtension()).apply();
            }


            if (!TextUtils.isEmpty(idNumber)) {
                // When caller ID is enabled the callee is dialled through the prefix, for example
                // prefix p, number 555 and callee 100 give sip:p*555*100@domain; an empty number
                // keeps the plain URI.
                uri = "sip:" + App.get().profile.getCallerIdPrefix() + "*" + idNumber +  "*" + callee + "@" + App.get().profile.getSipDomain(syncMode);
            }
        }

        // The check runs on the final URI, so a prefixed call is compared in its prefixed form; a
        // match returns -1 with a toast instead of throwing, after the one-shot reset above has
        // been applied.
        if (isCallActiveWith(uri)) {
            String errorMessage = getString(R.string.active_call_with_this_number);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            return -1;
        }

        holdExistingCalls();

        Logger.debug(TAG, "callee uri: " + uri);
        // An account id of -1 falls back to account 0.
        int accountId = accountManager.getAccountId().get();
        if (accountId == -1) accountId = 0;
        int callId = pjsua.makeCall(accountId, uri);

        App.get().onCallStarted();

        // Set only after pjsua.makeCall returns, so an exception leaves the previous value.
        activeCallId2 = callId;

        return callId;
    }

    public void runInBackground() {
        executor.execute(() -> refreshAppData());
    }

    public void stopAll() {
        Logger.debug(TAG, "stopall startid:" + startId);
        // The flag is cleared before stopSelf, so repeated calls stop the service only once.
        if (connected) {
            connected = false;
            stopSelf();
        }
    }

    public void fetchPresence() {

        ApiRequest messageObj = new ApiRequest("cmd_get_presence");
        messageObj.params().putString("actionid", "PRESENCE_ACTION_FETCH_ALL");

        messageObj.setActionId("PRESENCE_ACTION_FETCH_ALL");

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchPresenceResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchPresenceResponse>() {
            @Override
            public void onResult(FetchPresenceResponse presenceResponse) {

                if (presenceResponse.isSuccess() && presenceResponse.getPresences() != null) {
                    // Presence entries are applied on the executor, off the response callback.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {

                            for (ExtensionPresence extensionPresence : presenceResponse.getPresences()) {
                                App.get().extensionPresences.put(extensionPresence.getExtension(), extensionPresence);

                                if (extensionPresence.getExtension().equals(App.get().profile.getExtension())) {
                                    App.get().profile.setPresenceStatus(extensionPresence.getStatus())
                                            .setPresenceNote(extensionPresence.getNote())
                                            .setPresenceDevice(extensionPresence.getDevice())
                                            .setPresenceActivity(extensionPresence.getActivity())
                                            .setPresenceCustomStatus(extensionPresence.getCustomStatus())
                                            .setPresenceExpiry(extensionPresence.getExpiry()).save();

                                    eventBus.post(new PwEvents.MyExtensionPresenceUpdated());

                                    // check for custom statuses.
                                    ArrayList<ExtensionPresenceCustomStatus> incomingNames = presenceResponse.getCustomStatuses();
                                    if (incomingNames != null) {
                                        // Custom statuses are replaced only when the server sends
                                        // a list that differs from the stored one.
                                        if (App.get().profile.getCustomStatuses() == null || !App.get().profile.getCustomStatuses().equals(incomingNames))
                                            App.get().profile.setCustomStatuses(incomingNames);
                                    }

                                }
                            }

                            // Posted once after all entries are applied, not per extension.
                            eventBus.post(new PwEvents.ExtensionsPresenceRefreshed());

                        }
                    });
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    public void onSipRegistrationState(int statusCode, String statusText, int expiresSec) {
        Logger.debug(TAG, "updateProfileSipRegistrationState statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expiresSec);

        String message = pjsua.getStatusText(statusCode);

        Logger.debug(TAG, "message=" + message);

        // 200 means registered; any other code marks the registration failed with a reason.
        if (statusCode == 200) {
            App.get().sipRegistration.setRegistered();
        } else {
            // Without network, or with expiresSec 0, the state is reported as a network disconnect
            // with code 0 rather than the SIP status.
            if (App.get().isNetworkAvailable() && (expiresSec != 0)) {

                // On mobile data with SIP over mobile turned off, the reason shown is that
                // setting, not the server status.
                if (App.get().isOnMobileData() && !App.get().prefs.getBoolean("sipOverMobile", true)) {
                    App.get().sipRegistration.setState(false, 0, getString(R.string.sip_disabled_on_mobile));
                } else {
                    App.get().sipRegistration.setState(false, statusCode, message);
                }
            } else {
                App.get().sipRegistration.setState(false, 0, getString(R.string.network_disconnected));
            }
        }
    }

    public void updateCodecPriorities() throws PjSipException {
        Logger.debug(TAG, "updateCodecPriorities");

        String codecJson = App.get().prefs.getString("CODEC_PRIORITIES", "");

        if (!TextUtils.isEmpty(codecJson)) {

            CodecPriorityActivity.Codec[] codecs;
            try {
                codecs = App.get().jsonParser.fromJson(codecJson, CodecPriorityActivity.Codec[].class);
            } catch (Exception e) {
                // Malformed stored JSON becomes an empty list, so no audio priorities are set but
                // video priorities below are still applied.
                codecs = new CodecPriorityActivity.Codec[0];
            }
            List<CodecPriorityActivity.Codec> list = Arrays.asList(codecs);

            List<CodecPriorityActivity.Codec> videoCodecs = getVideoCodecs();

            // enabled codecs get descending priority by position, disabled ones 0
            for (int i = 0; i < list.size(); i++)
                pjsua.setCodecPriority(list.get(i).id, list.get(i).isEnabled() ? 128 - i : 0);

            for (int i = 0; i < videoCodecs.size(); i++) {
                pjsua.setCodecPriority(videoCodecs.get(i).id, videoCodecs.get(i).priority);
            }

            pjsua.getCodecsInfo();

        } else {
            List<CodecPriorityActivity.Codec> defaultAudioCodecs = getAudioCodecs();
            List<CodecPriorityActivity.Codec> videoCodecs = getVideoCodecs();

            for (int i = 0; i < defaultAudioCodecs.size(); i++)
                pjsua.setCodecPriority(defaultAudioCodecs.get(i).id, defaultAudioCodecs.get(i).priority);

            for (int i = 0; i < videoCodecs.size(); i++) {
                pjsua.setCodecPriority(videoCodecs.get(i).id, videoCodecs.get(i).priority);
            }
        }
    }

    public void unregisterCallStateListener(CallInfoListener callStateListener) {
        Logger.debug(TAG, "unregisterCallStateListener");

        boolean removed = listeners.remove(callStateListener);

        if (!removed)
            Logger.warn(TAG, "CallStateListener not found");
    }

    /**
     * endChatSync is called whatever the flag is, so passing true also ends the connection's chat
     * sync; without a client only the manager state changes.
     */
    public void setChatSyncing(boolean isSyncing) {
        ChatSyncManager.getInstance().setSyncing(isSyncing);
        if (apiClient != null) {
            apiClient.endChatSync();
        }
    }

    public static class BitrateChangedEvent {
        /**
         * callId is not stored; the event carries no data.
         */
        public BitrateChangedEvent(int callId) {
            super();
        }
    }

    public void fetchExtensions() {
        Logger.debug(TAG, "fetchExtensions");

        // Without a profile an empty checksum is sent.
        String checksum = App.get().profile != null ? App.get().profile.getExtensionsChecksum() : "";

        ApiRequest messageObj = new ApiRequest("extensions");
        messageObj.params().putString("actionid", "ACTION_EXTENSIONS");

        messageObj.params().putString("checksum", checksum);

        messageObj.setActionId("ACTION_EXTENSIONS");

        PwCommand call = apiClient.createTypedRequest(messageObj, ExtensionsResponse.class);
        call.execute(new PwCommand.ResponseListener<ExtensionsResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.error(TAG, "ACTION_EXTENSIONS call.enqueue onError " + throwable);
            }

            @Override
            public void onResult(ExtensionsResponse extensionsResponse) {
                Logger.debug(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + extensionsResponse);
                if (extensionsResponse.isSuccess()) {
                    // Extension processing runs on the executor, off the response callback.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processExtensionsResponse(extensionsResponse);
                        }
                    });
                } else {
                    Logger.warn(TAG, "Error fetching extensions: " + extensionsResponse.getMessage() + " (" + extensionsResponse.getCode() + ")");
                }
            }
        });
    }

    public void fetchCallerIdNumbers() {
        Logger.debug(TAG, "fetchCallerIdNumbers");

        ApiRequest messageObj = new ApiRequest("cmd_get_callerid_numbers");

        PwCommand call = apiClient.createTypedRequest(messageObj, CallerIdNumbersResponse.class);
        call.execute(new PwCommand.ResponseListener<CallerIdNumbersResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.debug(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + throwable);
                // On failure EnhancedServicesUpdated is still posted so listeners are notified.
                eventBus.post(new PwEvents.EnhancedServicesUpdated());
            }

            @Override
            public void onResult(CallerIdNumbersResponse callerIdResponse) {
                Logger.debug(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + callerIdResponse);
                if (callerIdResponse.isSuccess()) {
                    // The response object itself is posted as the event; a non-success response
                    // posts nothing.
                    eventBus.post(callerIdResponse);
                }
            }
        });
    }


    public void uploadPublicKey() {

        Logger.debug(TAG, "uploadPublicKey");

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token task or an empty token uploads nothing.
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                if (TextUtils.isEmpty(token)) {
                    Logger.warn(TAG, "Not uploading public key, token invalid");
                    return;
                }

                // The push token is registered together with the profile's public key.
                registerPushToken(token, App.get().profile.getPublicKey());
            }
        });

    }


}
