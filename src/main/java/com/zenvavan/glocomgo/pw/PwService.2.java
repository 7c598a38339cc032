package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.lifecycle.j0_2;
import androidx.lifecycle.u_2;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.CallEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.FetchSMSEventsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;

import util.Logger;
import app.util.PhoneNumberUtils2;
import app.util.AppUtils;
import app.contacts.NamedItem;
import app.contacts4.ContactInfo;
import app.chat.Extension;
import app.chat.Recent;
import app.chat.Voicemail;
import app.chat.VoicemailDao;
import app.recent.RecentCallMigrator;
import app.call.ApiRequest;
import call.SipRegistrationTracker;

import events.SmsEvent;
import events.CallbackResponseEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Account;
import org.pjsip.AccountInfo;
import org.pjsip.LoggingConfig;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaConfig;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

/**
 * Android Service that runs the PJSUA stack and issues PBX API requests through PwConnection,
 * which also feeds it messages and connection callbacks.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, u_2 {
    public static final String TAG = PwService.class.getSimpleName();
    boolean bound;
    BroadcastReceiver broadcastReceiver;
    SharedPreferences prefs;
    private PwConnection apiClient;
    private SysInfo sysInfo;
    private Pjsua pjsua;
    private Executor executor2;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set by startRecording so a call gets at most one recorder; nothing in this class clears it.
     */
    private boolean inCallMode;
    private SipRegistrationTracker registrationTracker;
    private final j0_2 lifecycleRegistry = new j0_2(this);
    private ServerSyncMode settings = App.getInstance().profile.getSyncMode();
    private final IBinder binder = new LocalBinder();
    EventBus eventBus = EventBus.getDefault();
    private boolean initialized = false;
    /**
     * Two worker threads; voicemail files are decoded and saved here, so up to two downloads are
     * processed in parallel.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    /**
     * -1 means no call has been seen yet.
     */
    private int lastCallId = -1;
    private int completedElsewhereCallId = -1;
    private int retryCount = 0;
    /**
     * -1 until startRecording creates a recorder.
     */
    private int recorderId = -1;

    /**
     * The steps follow the PJSUA lifecycle, create, init, transports, start; reordering them makes
     * the native calls fail. Any PjSipException propagates to the caller. Preferences are read on
     * every start, so changed settings apply only after a restart.
     */
    private void startPjsua() throws PjSipException {
        Logger.d(TAG, "startPjsua");

        pjsua.createPjsua();

        String userAgent = AppUtils.getAppVersionName();
        Logger.d(TAG, "SIP user agent: " + userAgent);

        // Update config
        PjsuaConfig ua_cfg = new PjsuaConfig();
        ua_cfg.setThreadCount(1);
        ua_cfg.setUserAgent(userAgent);


        boolean useStun = App.getInstance().prefs.getBoolean("STUN_ENABLED", false);
        Logger.d(TAG, "useStun=" + useStun);

        if (useStun) {
            String stunServers = App.getInstance().prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            ArrayList<String> servers = new ArrayList<>();
            // Entries are not trimmed, so "a, b" yields " b". A trailing comma adds nothing
            // because String.split drops trailing empty strings. An empty setting passes an empty
            // list.
            if (stunServers.contains(",")) {
                String[] serverNames = stunServers.split(",");
                servers.addAll(Arrays.asList(serverNames));
            } else if (!stunServers.isEmpty()) {
                servers.add(stunServers);
            }
            ua_cfg.setStunServers(servers);
        }


        ua_cfg.setPjsuaListener(this);

        // Create Log Config
        LoggingConfig log_cfg = new LoggingConfig();
        log_cfg.setLevel(6);
        log_cfg.setConsoleLevel(6);

        // Media config
        MediaConfig mediaConfig = new MediaConfig();
        // Conference bridge and sound device share the same clock rate, mono, so no resampling
        // happens between them.
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);

        int ptime = App.getInstance().prefs.getInt("MEDIA_PTIME", 20);
        mediaConfig.setPtime(ptime);

        int tx_drop = App.getInstance().prefs.getInt("MEDIA_TX_DROP", 0);
        int rx_drop = App.getInstance().prefs.getInt("MEDIA_RX_DROP", 0);
        mediaConfig.setTxDropPercentage(tx_drop);
        mediaConfig.setRxDropPercentage(rx_drop);

        boolean webRtcEnabled = App.getInstance().prefs.getBoolean("WEB_RTC_EC", false);
        Logger.d(TAG, "webRtcEnabled=" + webRtcEnabled);
        // Without WEB_RTC_EC the echo options and tail length keep MediaConfig's defaults.
        if (webRtcEnabled) {
            mediaConfig.setEcOptions(0x03);
            int tail = App.getInstance().prefs.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.d(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }


        // The UA, logging and media configs are consumed here; changing those objects after this
        // call has no effect.
        pjsua.initPjsua(ua_cfg, log_cfg, mediaConfig);

        // Transport config
        TransportConfig transportConfig = new TransportConfig();


        boolean qosVoice = App.getInstance().prefs.getBoolean("QOS_ENABLED", false);
        Logger.d(TAG, "qosVoice=" + qosVoice);
        // One transportConfig serves both transports below, so the QoS type, including the TLS
        // setting's, applies to both.
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(0x18);

            transportConfig.setQosType(3);

            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(3);

            transportConfig.setTlsSetting(tlsSetting);
        }


        pjsua.transportCreate(2, transportConfig);
        pjsua.transportCreate(3, transportConfig);

        int[] transport_ids = pjsua.enumTransports();

        Logger.d(TAG, "transportIds: " + Arrays.toString(transport_ids));

        for (int i = 0; i < transport_ids.length; i++) {
            Logger.d(TAG, "transport info: " + pjsua.transportGetInfo(transport_ids[i]));
        }


        List audioDevices = pjsua.enumAudioDevices();
        Logger.d(TAG, "audio devices: " + audioDevices);
        // Must follow transport creation; the codec list logged next is only complete after start.
        pjsua.startPjsua();

        Logger.d(TAG, "codecsInfo=" + Arrays.toString(pjsua.getCodecsInfo()));


        Logger.d(TAG, "codecsInfo after updating priority: " + Arrays.toString(pjsua.getCodecsInfo()));

        int opus_sample_rate = App.getInstance().prefs.getInt("OPUS_SAMPLE_RATE", 16000);
        int opus_bitrate = App.getInstance().prefs.getInt("OPUS_BITRATE", 48000);
        int opus_complexity = App.getInstance().prefs.getInt("OPUS_COMPLEXITY", 10);
        int packet_loss = App.getInstance().prefs.getInt("OPUS_PACKET_LOSS", 1);
        boolean opus_vbr = App.getInstance().prefs.getBoolean("OPUS_VBR", true);
        int opus_initial_bitrate = App.getInstance().prefs.getInt("OPUS_INITIAL_BITRATE", 8000);


        // Upper bound only. A stored 600000 becomes 500000, and smaller values, including zero or
        // negatives, pass unchanged.
        opus_bitrate = Math.min(opus_bitrate, 500000);

        Logger.d(TAG, "Opus sampleRate=" + opus_sample_rate +
                " bitrate=" + opus_bitrate + " complexity=" + opus_complexity + " packetLoss=" + packet_loss);

        OpusCodecConfig codecConfig = new OpusCodecConfig();
        // The preference stores VBR, the codec wants CBR, so the flag is inverted: OPUS_VBR true
        // gives constant bitrate false.
        codecConfig.setConstantBitRate(!opus_vbr);
        codecConfig.setChannelCount(1);
        codecConfig.setSampleRate(opus_sample_rate);
        codecConfig.setComplexity(opus_complexity);
        codecConfig.setBitRate(opus_bitrate);
        codecConfig.setPacketLoss(packet_loss);
        codecConfig.setInitialBitrate(opus_initial_bitrate);
        Logger.d(TAG, "OpusCodecConfig=" + codecConfig);


        // Codec settings are applied after start, once the Opus codec is registered.
        pjsua.setOpusCodecConfig(codecConfig);
    }

    /**
     * Destroys on the calling thread, then queues resetAppState on the SIP executor, so the reset
     * always runs after destroy has returned.
     */
    private void destroyPjsua() {
        pjsua.destroy2(0);
        App.getInstance().getExecutors().sipExecutor().execute(() -> resetAppState());
    }

    /**
     * Records only when RECORD_CALLS is on and no recording has started. The flag is set before
     * any step that can throw, so a failed attempt is not retried.
     */
    private void startRecording(CallInfo callInfo, CallStats callStats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + inCallMode);
        if (!inCallMode && App.getInstance().prefs.getBoolean("RECORD_CALLS", false)) {
            inCallMode = true;
            // No year in the name, for example "05_03_14:07:09".
            SimpleDateFormat df = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");
            Logger.d(TAG, "startRecording");
            try {
                String now = df.format(new Date());
                // "*" is stripped from the number before it becomes part of the file name.
                String displayNumber = AppUtils.toDisplayNumber(callInfo.getRemoteInfo()).replace("*", "");

                // Anything but a mobile connection, including none, is labelled "WiFi".
                String networkTypeString = App.getInstance().isMobileConnected() ? App.getInstance().getNetworkTypeName() : "WiFi";
                String codecname = "unknown";
                if (callStats != null && !TextUtils.isEmpty(callStats.getCodecName())) {
                    codecname = callStats.getCodecName() + "_" + callStats.getCodecClockRate();
                }
                // Example with no stats: ".../Download/101_05_03_14:07:09_WiFi_unknown.wav"; with
                // stats the codec part is name, underscore, clock rate.
                String fileName = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + "/" + displayNumber + "_" + now + "_" + networkTypeString + "_" + codecname + ".wav";
                Logger.d(TAG, "fileName=" + fileName);
                recorderId = pjsua.recorderCreate(fileName, 0, null, -1L, 0);
                Logger.d(TAG, "recId=" + recorderId);
                int recPort = pjsua.recorderGetConfPort(recorderId);
                // Takes the first media entry of the call as the audio stream.
                int audioConfPort = ((CallInfo.CallMediaInfo) callInfo.getMedia().get(0)).getStream().getAudio().getConfPort();
                Logger.d(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);
                // Slot 0 of the PJSUA conference bridge is the sound device, so the local
                // microphone is mixed into the file with the remote audio.
                pjsua.confConnect(audioConfPort, recPort);
                pjsua.confConnect(0, recPort);
                Logger.d(TAG, "conf connected");
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Anything other than SmsReceivedEvent is cast to BaseSMSEvent, so another type throws
     * ClassCastException. process() runs before the SmsEvent is built. Received messages carry
     * message and server id; the others carry only the event id, and failed ones also trigger a
     * failure notification.
     */
    private void dispatchEvent(Object data) {
        if (data instanceof SmsReceivedEvent) {
            SmsReceivedEvent smsReceivedEvent = (SmsReceivedEvent) data;
            smsReceivedEvent.process();
            EventBus.getDefault().n(new SmsEvent(smsReceivedEvent.getMessage(), smsReceivedEvent.getServerId()));
        } else {
            BaseSMSEvent baseSMSEvent = (BaseSMSEvent) data;
            baseSMSEvent.process();
            EventBus.getDefault().n(new SmsEvent(baseSMSEvent.getEventId()));
            if (data instanceof SmsFailedEvent) {
                notifyFailedSmsMessage((SmsFailedEvent) data);
            }
        }
    }

    private static void handleCallRecordEvent(CallRecordEvent event) {
        App.db.getRecentDao().removeCall(event.getCallId());
    }

    private static void handleCallEvent(CallEvent event) {
        App.getInstance();
        App.db.getRecentDao().updateCall(event.getCallId());
    }

    /**
     * Adds an account only when none exists. A failure marks registration as down with lastCallId
     * and the exception message.
     */
    private void addAccountIfMissing() {
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("onStartCommand");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.getInstance().registrationState.update(false, lastCallId, e.getMessage());
            }
        }
    }

    /**
     * On success the response is handled on the background executor. Fetched events are posted
     * before pending SMS are sent. A non-success response is ignored without logging.
     */
    private void fetchNewSms() {
        ApiRequest request = new ApiRequest("cmd_get_sms");
        request.getParams().addProperty("actionid", "ACTION_FETCH_SMS");
        request.setActionId("ACTION_FETCH_SMS");
        apiClient.createTypedRequest(request, FetchSMSEventsResponse.class).execute(new PwCommand.ResponseListener<FetchSMSEventsResponse>() {
            private void processResponse(FetchSMSEventsResponse response) {
                response.postFetchedEvents();
                sendPendingSms();
            }

            @Override
            public void onError(Throwable t) {
                // Tolerates a null throwable or message. The text is appended with no separator.
                String error = "";
                if (t != null && t.getMessage() != null)
                    error = t.getMessage();
                Logger.e(TAG, "Failed to fetch new SMS messages" + error);
            }

            @Override
            public void onResult(FetchSMSEventsResponse response) {
                if (response.isSuccess()) {
                    App.getInstance().getExecutors().backgroundExecutor().execute(() -> processResponse(response));
                }
            }
        });
    }

    private void fetchDashboardData() {
        ApiRequest request = new ApiRequest("cmd_get_dashboard_data");
        request.getParams().addProperty("actionid", "dashboard_action_id");
        request.setActionId("dashboard_action_id");
        apiClient.createTypedRequest(request, DashboardResponse.class).execute(new PwCommand.ResponseListener<DashboardResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "call.enqueue onError " + t);
                PwEvents.PwResponse result = new PwEvents.DashboardDataFetched();
                result.handleErrorCode(-1);
                result.handleMessage(t.getMessage());
                eventBus.n(result);
            }

            @Override
            public void onResult(DashboardResponse response) {
                Logger.d(TAG, " call.enqueue onCompleted");
                // Stored on App before the event is built, so subscribers can read
                // App.dashboardData.
                App.getInstance().dashboardData = response;
                eventBus.n(new PwEvents.DashboardDataFetched().setDashboard(response));
            }
        });
    }

    /**
     * The database is replaced before the in-memory list, in that order.
     */
    private static void storeExtensions(List extensions, List removedExtensions) {
        App.getInstance();
        App.db.getExtensionDao().replaceAll(extensions, removedExtensions);
        App.getInstance().setExtensions(extensions);
    }

    /**
     * EnhancedServicesUpdated follows every outcome, including errors; only a successful response
     * changes the saved PbxwareConfig.
     */
    private void fetchEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        ApiRequest request = new ApiRequest("cmd_get_enhanced_services");
        apiClient.createTypedRequest(request, EnhancedServicesResponse.class).execute(new PwCommand.ResponseListener<EnhancedServicesResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);
                eventBus.n(new PwEvents.EnhancedServicesUpdated());
            }

            @Override
            public void onResult(EnhancedServicesResponse response) {
                Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    PbxwareConfig.getInstance(App.getInstance()).setEnabledEnhancedServices(response.getEnabledServices()).save();
                    eventBus.n(new PwEvents.EnhancedServicesUpdated());
                } else {
                    eventBus.n(new PwEvents.EnhancedServicesUpdated());
                }
            }
        });
    }

    /**
     * Failures are only printed; no registration state is updated.
     */
    private void reAddAccount() {
        try {
            addAccount("reAddAccount");
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    // Stores the fetched voicemails and returns the newly inserted ones that are still unheard
    private List<Voicemail> syncVoicemails(VoicemailResponse response) {
        App.getInstance();
        VoicemailDao voicemailDao = App.db.getVoicemailDao();
        List<Voicemail> voicemails = response.getInboxVoicemails();
        // Appends to the list the response returned, so the inbox list is modified.
        voicemails.addAll(response.getOldVoicemails());
        // One timestamp for the whole run: saved on the profile, stamped on every voicemail and
        // passed to deleteNotSyncedSince after all inserts and updates.
        long currentTimeMillis = System.currentTimeMillis();
        App.getInstance().profile.setVoicemailSyncTime(currentTimeMillis);
        List<Voicemail> newVoicemails = new ArrayList<>();
        for (Voicemail voicemail : voicemails) {
            voicemail.setSyncTime(currentTimeMillis);
            ContactInfo contact = AppUtils.findContact(voicemail.getNumber());
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                // Keeps the server's name in brackets when it differs from both contact name and
                // number: "Ann" with server name "A. Lee" gives "Ann (A. Lee)". Otherwise the
                // contact name alone is used.
                if (!voicemail.getCallerName().equals(contact.getName()) && !voicemail.getCallerName().equals(voicemail.getNumber())) {
                    voicemail.setCallerName(contact.getName() + " (" + voicemail.getCallerName() + ")");
                } else {
                    voicemail.setCallerName(contact.getName());
                }
            }
            long id = voicemailDao.insert(voicemail);
            // A negative id is treated as an existing row, which is updated instead. Duration is
            // updated only for status 1.
            if (id < 0L) {
                if (voicemail.getStatus() == 1) {
                    voicemailDao.updateWithDuration(voicemail.getNumber(), voicemail.getTimestamp(), voicemail.getStatus(),
                            voicemail.getDuration(), voicemail.getFileName(), voicemail.getCallerName());
                    continue;
                }
                voicemailDao.update(voicemail.getNumber(), voicemail.getTimestamp(), voicemail.getStatus(),
                        voicemail.getFileName(), voicemail.getCallerName());
                continue;
            }
            // Only freshly inserted rows with status 0 are returned, with their new ids set.
            if (voicemail.getStatus() == 0) {
                voicemail.setId(id);
                newVoicemails.add(voicemail);
            }
        }
        voicemailDao.deleteNotSyncedSince(currentTimeMillis);
        return newVoicemails;
    }

    private void restartPjsua() {
        try {
            startPjsua();
            // The preference defaults to true. When it is off and mobile data is active, pjsua
            // runs without an account.
            if (!prefs.getBoolean("sipOverMobile", true) && App.getInstance().isMobileConnected()) {
                Logger.w(TAG, "Sip over mobile disabled");
            } else {
                addAccount("restartPjsua");
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    /**
     * SIP state is reset and config reloaded before restartPjsua is queued on executor2, so the
     * restart reads fresh settings.
     */
    private void prepareSipRestart() {
        App.getInstance().resetSipState();
        App.getInstance().reloadSipConfig();
        executor2.execute(() -> restartPjsua());
    }

    /**
     * Chain: destroy here, then reset and reload on the SIP executor, then restart on executor2.
     */
    private void restartSip() {
        pjsua.destroy2(0);
        App.getInstance().getExecutors().sipExecutor().execute(() -> prepareSipRestart());
    }

    private void retryRegisterIfNeeded(boolean sipOverMobile) {
        try {
            // With SIP over mobile off on a mobile connection: registration is marked down, the
            // tracker is cleared and account 0 is deleted.
            if (!sipOverMobile && App.getInstance().isMobileConnected()) {
                Logger.w(TAG, "Not adding account, SIP over mobile is disabled");
                App.getInstance().registrationState.update(false, 0, getString(com.snetconnect.mobile6.R.string.sip_disabled_on_mobile));
                registrationTracker.clear();
                if (pjsua.accountGetCount() > 0) {
                    pjsua.accountDelete(0);
                }
                return;
            }
            if (pjsua.accountGetCount() == 0) {
                addAccount("retryRegisterIfNeeded");
                return;
            }
            AccountInfo accountInfo = pjsua.accountGetInfo(0);
            Logger.d(TAG, "accountInfo=" + accountInfo);
            if (accountInfo.isOnlineStatus()) {
                accountInfo.getStatusCode();
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Errors of either kind are reported as LoginFailed. Decoding runs on the two-thread pool, and
     * VoicemailFile is built only after the save on that thread. A folder of "new" is passed as
     * true.
     */
    private void fetchVoicemailFile(PwEvents.FetchVoicemailFile file) {
        Logger.d(TAG, "fetchVoicemailFile " + file);
        ApiRequest request = new ApiRequest("cmd_vm_get_file");
        request.getParams().addProperty("file", file.getFile());
        request.getParams().addProperty("folder", file.getFolder());
        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new PwCommand.ResponseListener<VoicemailFileResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError " + t);
                PwEvents.LoginFailed result = new PwEvents.LoginFailed(t.getMessage());
                eventBus.n(result);
            }

            @Override
            public void onResult(VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            decodeAndSaveVoicemail(response.getData(), response.getFileName(), response.getFolder().equals("new"));
                            eventBus.n(new PwEvents.VoicemailFile(response.getFileName()));
                        }
                    });

                } else {
                    PwEvents.LoginFailed result = new PwEvents.LoginFailed(response.getErrorMessage());
                    eventBus.n(result);
                }
            }
        });
    }

    private static void refreshAppData() {
        new RecentCallMigrator()
                .migrateRecentNames(App.getInstance().getRoomDb().getRecentDao());
    }

    /**
     * Returns the first item whose index is 8, or null if there is none.
     */
    private NamedItem findEightTypeItem(List<NamedItem> extensions) {
        for (NamedItem extension : extensions) {
            if (extension.index == 8) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Returns the first item whose index is 11, or null if there is none.
     */
    private NamedItem findElevenTypeItem(List<NamedItem> extensions) {
        for (NamedItem extension : extensions) {
            if (extension.index == 11) {
                return extension;
            }
        }
        return null;
    }

    private void refreshInBackground() {
        App.getInstance().getExecutors().backgroundExecutor().execute(() -> markExpiredFailedSmsMessages(10));
    }

    /**
     * Returns the first item whose index is 10, or null if there is none.
     */
    private NamedItem findTenTypeItem(List<NamedItem> extensions) {
        for (NamedItem extension : extensions) {
            if (extension.index == 10) {
                return extension;
            }
        }
        return null;
    }

    private void enableService() {
        if (App.getInstance().primaryServiceState != null) {
            App.getInstance().primaryServiceState.setActive(true);
        }
    }

    private void disableService() {
        if (App.getInstance().primaryServiceState != null) {
            App.getInstance().primaryServiceState.setActive(false);
        }
    }

    /**
     * Two passes: rows from getAll get type, avatar and emails; rows from getAllRecents get emails
     * only. Matching is by exact number key, and emails is a one-item JSON list.
     */
    private void refreshRecentCallAvatars() {
        App.getInstance();
        List<Recent> recentCalls = App.db.getRecentDao().getAll();

        Logger.d(TAG, "Updating recent calls without avatar after extensions are loaded" + recentCalls);
        for (Recent recent : recentCalls) {
            Extension extension = App.getInstance().extensionsByNumber.get(recent.getNumber());
            if (extension != null) {
                recent.setType(0);
                recent.setAvatar(extension.getAvatar());
                List<String> emails = new ArrayList<>();
                emails.add(extension.getEmail());
                recent.setEmailsJson(App.getInstance().jsonConverter.toJson(emails));
                App.getInstance();
                App.db.getRecentDao().update(recent);
            }
        }
        App.getInstance();
        for (Recent recent : App.db.getRecentDao().getAllRecents()) {
            Extension extension = App.getInstance().extensionsByNumber.get(recent.getNumber());
            if (extension != null) {
                List<String> emails = new ArrayList<>();
                emails.add(extension.getEmail());
                recent.setEmailsJson(App.getInstance().jsonConverter.toJson(emails));
                App.getInstance();
                App.db.getRecentDao().update(recent);
            }
        }
    }

    /**
     * Builds a new account on each call: a fresh random instance id and a contact parameter in
     * Unix seconds. For example, 1712345678901 ms gives ";x-glocom-android-1712345678".
     */
    private Account buildAccount(String id, String registrar, String outGoing) {

        Account account = new Account();

        // SRTP fields are set only when the profile enables SRTP; otherwise Account defaults
        // apply.
        if (App.getInstance().profile.isSrtpEnabled()) {
            account.setSrtpUse(2);
            account.setSrtpSecureSignaling(0);
        }
        account.setId(id);
        account.setRegUri(registrar);
        account.getProxies().add(outGoing);
        account.setContactUriParams(";x-glocom-android-" + System.currentTimeMillis() / 1000);
        boolean qosVoice = App.getInstance().prefs.getBoolean("QOS_ENABLED", false);
        Logger.d(TAG, "qosVoice=" + qosVoice);

        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(0x18);

            TransportConfig transportConfig = new TransportConfig();

            account.setRtpConfig(transportConfig);
        }
        account.setCredentials(createCredentials());
        account.setKeepAliveInterval(90);
        // PJSUA timers are in seconds. Refreshing 30 s before a 60 s expiry means re-registering
        // about 30 s after each success, and retrying every 10 s after a failure.
        account.setRegTimeout(60);
        account.setRegDelayBeforeRefresh(30);
        account.setRegRetryInterval(10);

        account.setUseRfc5626(true);
        account.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        account.setRfc5626RegId("1");
        account.setContactUseSrcPort(false);

        return account;
    }

    private void enableSecondaryService() {
        if (App.getInstance().secondaryServiceState != null) {
            App.getInstance().secondaryServiceState.setActive(true);
        }
    }

    /**
     * from_number is formatted with the profile's country and area code only when
     * AUTO_NUMBER_FORMATTING is on. A successful response produces no event.
     */
    private void requestCallback(String number) {
        Logger.d(TAG, "Analytics: call_callback_init");
        App.getInstance().analytics.getCallEvents().logCallbackInit();
        ApiRequest request = new ApiRequest("call");
        request.getParams().addProperty("action", "call");
        request.getParams().addProperty("actionid", "ACTION_CALLBACK");
        request.setActionId("ACTION_CALLBACK");
        String callbackNumber = App.getInstance().profile.getCallbackNumber();
        String fromNumber = App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)
                ? PhoneNumberUtils2.format(callbackNumber, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getAreaCode())
                : callbackNumber;
        request.getParams().addProperty("from_number", fromNumber);
        request.getParams().addProperty("number", number);
        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onError " + t);
                // -1 marks a transport error, as opposed to a server error code.
                postCallbackResult(t.getMessage(), -1);
            }

            @Override
            public void onResult(PwResponse response) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onCompleted: " + response);
                if (!response.isSuccess()) {
                    postCallbackResult(response.getErrorMessage(), response.getErrorCode());
                }
            }
        });
    }

    private void postCallbackResult(String message, int errorCode) {
        CallbackResponseEvent event = new CallbackResponseEvent(false, message, errorCode);
        eventBus.n(event);
    }
}
