package com.zenvavan.glocomgo.pw;

import android.annotation.TargetApi;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.model.CallHistoryResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;

import app.bluetooth.audio.CallAudioRouter;

import app.call.ApiRequest;
import app.call.PjsuaMultipleAccountsManager;
import app.call.VolumeKeyObserver;

import calls.ShapeLayer;

import app.chat.Session;
import app.chat.SmsMessage;

import meeting.MeetingState;

import app.renlevia.ConnectorWebSocketClient;

import app.notification.NotificationHelper;

import app.sms.SmsMessageWithSlide;

import app.util.AppUtils;
import util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.utils.PjSipException;

import vh.i_2;

import app.work.WorkManagerFacade;

public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener,

        PjsuaListener, LifecycleOwner {

    public class LocalBinder extends Binder {

        public PwService getService() {
            return PwService.this;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling such as "voicemail2" from matching "voicemail". An IOException counts as
     * outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Local copies are deleted before the server call and stay deleted whatever the server
     * answers. Subscribers learn the outcome only through the VoicemailArchive event.
     */
    private void archiveVoicemails(PwEvents.ArchiveVoicemail event) {
        Logger.debug(TAG, "archiveVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            File voicemailFile = new File(getFilesDir() + "/voicemail/" + event.getOriginalFolder() + "/" + fileName);
            // The check is against the voicemail root, not the source folder, so a file name
            // cannot reach outside voicemail/ but can cross between its subfolders.
            if (isInsideFolder(new File(getFilesDir() + "/voicemail"), voicemailFile) && voicemailFile.exists()) {
                voicemailFile.delete();
            }
        }

        ApiRequest request = new ApiRequest("cmd_vm_move_to_folder");
        request.getParams().B("from_folder", event.getOriginalFolder());
        request.getParams().B("to_folder", event.getTargetFolder());
        i_2 deleteFiles = new i_2();
        for (String file : event.getFileNames()) {
            deleteFiles.y(file);
        }
        request.getParams().y("files", deleteFiles);

        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new ApiClientCall.ResponseListener<VoicemailFileResponse>() {
            @Override
            public void onError(Throwable exception) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError " + exception);
                eventBus.post(new PwEvents.VoicemailArchive(exception.getMessage()));
            }

            @Override
            public void onResult(VoicemailFileResponse returnedResponse) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: " + returnedResponse);
                if (returnedResponse.isSuccess()) {
                    eventBus.post(new PwEvents.VoicemailArchive(true, event.getVoicemailIds()));
                } else {
                    eventBus.post(new PwEvents.VoicemailArchive(returnedResponse.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Holds every call pjsua reports. An exception on one call stops the loop, and the remaining
     * calls are not held.
     */
    private void holdExistingCalls() throws PjSipException {
        Logger.debug(TAG, "holdExistingCalls");
        int callIds[] = pjsua.enumCalls();

        for (int j = 0; j < callIds.length; j++)
            pjsua.callSetHold(callIds[j], null);
    }

    class ConnectListener implements ConnectorWebSocketClient.StateListener {

        @Override
        public void onConnectionStateChanged(ConnectorWebSocketClient.ConnectionState state) {
            // Each CONNECTED transition gets a fresh single-thread executor, so applying the
            // settings never blocks the connector's callback thread.
            if (state.equals(ConnectorWebSocketClient.ConnectionState.CONNECTED)) {
                Executor applyCallSettings = Executors.newSingleThreadExecutor();
                applyCallSettings.execute(() -> applyCallSettings());
            }
        }

        private void applyCallSettings() {
            MeetingState meetingState = App.getInstance().pjsipManager.getRenleVia().getMeetingState();
            // When there is no meeting state or its flag is null, meetings are treated as
            // unavailable and the nav item is removed.
            if (meetingState != null && meetingState.isMeetingEnabled() != null) {
                App.getInstance().profile.setMeetingEnabledInLicense(!meetingState.isMeetingEnabled());

                if (meetingState.isMeetingEnabled())
                    removeMeetingNavItem();
                else
                    addMeetingNavItem();
            } else {
                App.getInstance().profile.setMeetingEnabledInLicense(false);
                removeMeetingNavItem();
            }
        }
    }

    /**
     * Built only once. A list already set, including one the user reordered, is left as is. The
     * entries carry descending values from 128 to 125.
     */
    private void setupAudioCodecs() {
        if (audioCodecs == null) {
            audioCodecs = new ArrayList<>();
            audioCodecs.add(new CodecPriorityActivity.CodecEntry("Opus", "opus/48000/2", 128));
            audioCodecs.add(new CodecPriorityActivity.CodecEntry("G.722", "G722/16000/1", 127));
            audioCodecs.add(new CodecPriorityActivity.CodecEntry("G.711 ulaw", "PCMU/8000/1", 126));
            audioCodecs.add(new CodecPriorityActivity.CodecEntry("G.711 alaw", "PCMA/8000/1", 125));
        }
    }

    private void checkVoiceMail() {
        Logger.debug(TAG, "checkVoiceMail");
    }

    private boolean isCallActiveWith(String number) throws PjSipException {
        for (CallInfo call : getCalls()) {
            if (number.equals(call.getRemoteInfo()))
                return true;
        }
        return false;
    }

    /**
     * Runs on the shared executor. Only direct children are deleted, and a listFiles() null result
     * (an I/O error or a non-directory) is skipped.
     */
    private void clearAvatars() {
        Logger.debug(TAG, "clearAvatars");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File avatars = new File(App.getInstance().getFilesDir() + "/avatars");
                if (avatars.exists()) {
                    File[] files = avatars.listFiles();
                    if (files != null)
                        for (File file : files) {
                            file.delete();
                            Logger.warning(TAG, "deleted avatar " + file.getName());
                        }
                }

                File voicemailsNew = new File(App.getInstance().getFilesDir() + "/voicemail/new");
                File voicemailsOld = new File(App.getInstance().getFilesDir() + "/voicemail/old");
                if (voicemailsNew.exists()) {
                    File[] files = voicemailsNew.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                            Logger.warning(TAG, "deleted voicemail from new folder: " + file.getName());
                        }
                    }
                } else
                    Logger.warning(TAG, "voicemail/new folder doesn't exist");

                if (voicemailsOld.exists()) {
                    File[] files = voicemailsOld.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                            Logger.warning(TAG, "deleted voicemail from old folder: " + file.getName());
                        }
                    }
                } else
                    Logger.warning(TAG, "voicemail/old folder doesn't exist");

                // The service stops itself only if it is connected, using the last start id it
                // recorded.
                if (connected) {
                    stopSelf(startId);
                }
            }
        });
    }

    private void setupLegacyCodecs() {
        if (codecPriorities == null) {
            codecPriorities = new ArrayList<CodecPriorityActivity.CodecEntry>();
            codecPriorities.add(new CodecPriorityActivity.CodecEntry("speex@16000", "speex/16000/1", 0));
            codecPriorities.add(new CodecPriorityActivity.CodecEntry("speex@8000", "speex/8000/1", 0));
            codecPriorities.add(new CodecPriorityActivity.CodecEntry("speex@32000", "speex/32000/1", 0));
            codecPriorities.add(new CodecPriorityActivity.CodecEntry("iLBCx@8000", "iLBC/8000/1", 0));
            codecPriorities.add(new CodecPriorityActivity.CodecEntry("GSM@8000", "GSM/8000/1", 0));
        }
    }

    /**
     * Settings are reset and the busy flag is cleared only when a new connection is created. A
     * reused connection keeps its state and only reconnects.
     */
    private void connect() {
        if (App.getInstance().pwService == null) {
            App.getInstance().pwService = PwService.this;
        }

        if (apiClient == null) {
            Logger.debug(TAG, "Creating new PW connection");
            App.getInstance().settingsManagerQ.reset();
            busy = false;
            apiClient = new PwConnection(this, this, handler);
        } else {
            Logger.debug(TAG, "Reusing existing PW connection");
        }
        apiClient.connect();
    }

    /**
     * Only the first character of the PBX country prefix is read. For example, "7..." gives 7 and
     * returns true, "6..." gives 6 and returns false. A null, empty or non-digit prefix stays 0
     * and returns false.
     */
    private boolean isVersionAtLeastSeven() {
        int pbxPrefixVersion = 0;
        Profile profile = App.getInstance().profile;

        if (profile.getPbxCountryPrefix() != null && profile.getPbxCountryPrefix().length() > 0) {
            try {
                pbxPrefixVersion = Integer.parseInt(profile.getPbxCountryPrefix().substring(0, 1));
            } catch (NumberFormatException e) {
            }

        }
        return Integer.parseInt("7") <= pbxPrefixVersion;
    }

    /**
     * The session row is written first so the chat sync job started next finds it in the database.
     */
    private void sendSmsMessage(String destination, String text, String slideType) {
        Session session = new Session(destination, 1, text, slideType);
        App.getInstance().roomDb.getSessionDao().insert(session);

        executePendingChatSyncJob();
    }

    private static void storeCallHistory(final CallHistoryResponse response) {
        App.getInstance().roomDb.getCallHistoryDao().insertAll(response.getCalls());
    }

    /**
     * Base64.decode runs outside the try, so malformed data throws to the caller before any file
     * is touched. An existing file with the same name is overwritten, not appended to.
     */
    private void decodeAndSaveVoicemail(String data, String fileName, boolean newVm) {
        Logger.debug(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newVm);

        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);

        String folder = newVm ? "new" : "old";

        try {
            new File(getFilesDir() + "/voicemail/" + folder + "/").mkdirs();
            File file = new File(getFilesDir() + "/voicemail/" + folder + "/" + fileName);
            // The directory is created before the check. A rejected name therefore still leaves
            // the folder in place, but nothing is written.
            if (!isInsideFolder(new File(getFilesDir() + "/voicemail/" + folder), file)) {
                Logger.warning(TAG, "decodeAndSaveVoicemail invalid fileName=" + fileName);
                return;
            }
            FileOutputStream outputStream = new FileOutputStream(file, false);
            outputStream.write(decodedString);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Being connected, or not being on mobile data, keeps SIP running. With no account one is
     * added; otherwise pjsua re-binds to the new IP. Only the disconnected-while-on-mobile case
     * removes the accounts.
     */
    private void handleNetworkChange(boolean connected) {
        if (connected || !App.getInstance().isMobileConnected()) {
            if (pjsua.accountGetCount() == 0) {
                try {
                    addAccount("handleNetworkChange");
                } catch (PjSipException e) {
                    Logger.warning(TAG, "Couldn't add account " + e);
                    e.printStackTrace();
                }
            } else {
                try {
                    pjsua.handleIpChange(new IpChangeParam());
                } catch (PjSipException e) {
                    Logger.warning(TAG, "Couldn't handle IP change " + e);
                    e.printStackTrace();
                }
            }
        } else {
            try {
                accountManager.deleteAllAccounts();

                // The account at index 0 is removed only if pjsua still reports accounts after the
                // manager's cleanup.
                if (pjsua.accountGetCount() != 0)
                    pjsua.accountDelete(0);

                App.getInstance().settingsManagerQ.notifyAccountStatus(false, 0, getString(com.snetconnect.mobile6.R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyFailedSmsMessage(SmsFailedEvent smsFailedEvent) {
        if (smsFailedEvent == null) {
            return;
        }

        final SmsMessage smsMessage;

        // A server id takes precedence over a glocom id. With neither, or with no matching row,
        // nothing is shown.
        if (smsFailedEvent.getServerId() != null) {
            smsMessage = App.roomDb.getSmsDao().getSmsByServerId(smsFailedEvent.getServerId());
        } else if (smsFailedEvent.getGlocomId() != null) {
            smsMessage = App.roomDb.getSmsDao().getSmsByGlocomId(smsFailedEvent.getGlocomId());
        } else {
            smsMessage = null;
        }

        if (smsMessage == null) {
            return;
        }

        // A live subscriber receives the event instead of a system notification, so the user never
        // gets both.
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedSmsMessageNotify.class)) {
            EventBus.getDefault().post(
                    new PwEvents.FailedSmsMessageNotify(smsMessage)
            );
            return;
        }
        NotificationHelper.getInstance(App.getInstance()).showSmsNotification(smsMessage);
    }

    /**
     * expirationTime is in minutes. For example, 30 gives 1,800,000 ms. The product is computed in
     * int before widening to long, so values above 35791 minutes overflow.
     */
    private static void markExpiredFailedSmsMessages(int expirationTime) {
        long expirationTimeInMillis = expirationTime * 60 * 1000;
        long expirationTimestamp = System.currentTimeMillis() - expirationTimeInMillis;

        // set not_successful status for every SMS which exceeds expiration timestamp
        List<SmsMessageWithSlide> failedPendingMessages = App.getInstance().roomDb.getSmsDao().findSmsBefore(expirationTimestamp);

        for (SmsMessageWithSlide smsMessageWithSlide : failedPendingMessages) {

            long sentTimestamp = smsMessageWithSlide.getSentTimestamp();

            // Only messages strictly older than the cutoff are marked.
            if (sentTimestamp < expirationTimestamp) {
                App.roomDb.getSmsDao().updateStatus(smsMessageWithSlide.getSmsId(), 4);
                Logger.debug(TAG, "markExpiredFailedSmsMessages: notSuccessful");
                // For this type and slide-type pair, pending work tagged with the message id is
                // cancelled so it does not run after the message was marked failed.
                if (smsMessageWithSlide.getType() == 1 && smsMessageWithSlide.getSlideType() == 2) {
                    WorkManagerFacade.getInstance(App.getInstance()).cancelAllWorkByTag("UNIQUE_SMS_" + smsMessageWithSlide.getSmsId());
                }

                if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                    EventBus.getDefault().post(
                            new PwEvents.FailedSmsMessageNotify(smsMessageWithSlide.toSmsMessage())
                    );
                    continue;
                }
                NotificationHelper.getInstance(App.getInstance()).showSmsNotification(smsMessageWithSlide.toSmsMessage());

            }
        }
    }

    /**
     * Android O and later require startForegroundService for a service started from the
     * background. The service must then call startForeground within the platform's time limit.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void moveToStartedState(Context context) {
        Intent foreground = new Intent(context, PwService.class);
        if (AppUtils.isOldAndroid()) {
            Logger.debug(TAG, "moveToStartedState: Running on Android N or lower - startService(intent)");
            context.startService(foreground);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Logger.debug(TAG, "moveToStartedState: Running on Android S - startForegroundService(intent)");
            // From Android S, a foreground start from the background can throw
            // ForegroundServiceStartNotAllowedException. It is logged rather than crashing the
            // caller.
            try {
                context.startForegroundService(foreground);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Logger.error(TAG, "Starting pw service in foreground failed " + e);
            }
        } else {
            Logger.debug(TAG, "moveToStartedState: Running on Android O - startForegroundService(intent)");
            context.startForegroundService(foreground);
        }
    }

    /**
     * Mirrors archiveVoicemails. Local files go first, whatever the server answers, and the
     * outcome is reported through VoicemailDelete events.
     */
    private void deleteVoicemails(PwEvents.DeleteVoicemail event) {
        Logger.debug(TAG, "deleteVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            File voicemailFile = new File(getFilesDir() + "/voicemail/" + event.getOriginalFolder() + "/" + fileName);
            if (isInsideFolder(new File(getFilesDir() + "/voicemail"), voicemailFile) && voicemailFile.exists()) {
                voicemailFile.delete();
            }
        }

        ApiRequest request = new ApiRequest("cmd_vm_delete");
        request.getParams().B("from_folder", event.getOriginalFolder());
        i_2 deleteFiles = new i_2();
        for (String file : event.getFileNames()) {
            deleteFiles.y(file);
        }
        request.getParams().y("files", deleteFiles);

        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new ApiClientCall.ResponseListener<VoicemailFileResponse>() {
            @Override
            public void onError(Throwable exception) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onError " + exception);
                eventBus.post(new PwEvents.VoicemailDelete(exception.getMessage()));
            }

            @Override
            public void onResult(VoicemailFileResponse returnedResponse) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: " + returnedResponse);
                if (returnedResponse.isSuccess()) {
                    eventBus.post(new PwEvents.VoicemailDelete(true, event.getVoicemailIds()));
                } else {
                    eventBus.post(new PwEvents.VoicemailDelete(returnedResponse.getErrorMessage()));
                }
            }
        });

    }

    /**
     * recorderId returns to -1 even when destroying fails, so later code treats the recorder as
     * gone.
     */
    private void destroyRecorder() {
        try {
            pjsua.recorderDestroy(recorderId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        recorderId = -1;
    }

    private void startCallStatsCollecting(final CallInfo callInfo) {
        Logger.debug(TAG, "startCallStatsCollecting callStatsTimer is null: " + (timer == null));
        // Only one stats timer runs at a time. Later calls return while the field is set.
        if (timer != null) {
            return;
        }

        timer = new Timer("stats");

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    // Sampling is skipped on any tick where dndActive is false, but the timer
                    // keeps running.
                    if (!dndActive) {
                        return;
                    }
                    final CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.debug(TAG, "stats=" + stats);
                    startRecording(callInfo, stats);
                    // Stats are keyed by SIP call id, and a new entry is created on the first
                    // sample for each call. The map is a plain HashMap touched from the timer
                    // thread.
                    if (!callStatsByCallId.containsKey(callInfo.getCallId())) {
                        callStatsByCallId.put(callInfo.getCallId(), new ShapeLayer(callInfo.getRemoteContact()));
                    }

                    callStatsByCallId.get(callInfo.getCallId()).setName(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");
                    callStatsByCallId.get(callInfo.getCallId()).getChildren()
                            .add(new ShapeLayer.Placement(
                                            (float) stats.getTxRtcpStreamStats().getJitterMax(),
                                            (float) stats.getRxRtcpStreamStats().getJitterMax(),
                                            stats.getTxRtcpStreamStats().getAvgBps() / 1000f,
                                            stats.getRxRtcpStreamStats().getAvgBps() / 1000f,
                                            (float) stats.getTxRtcpStreamStats().getPacketLossPercentage(),
                                            (float) stats.getRxRtcpStreamStats().getPacketLossPercentage(),
                                            retryCount / 1e3f
                                    )
                            );

                    eventBus.post(callInfo);

                } catch (PjSipException e) {
                    Logger.warning(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();

                    // A stats error cancels the timer for all later samples.
                    timer.cancel();
                }
            }
        };
        // The first sample comes after 500 ms, then one every 2000 ms.
        timer.scheduleAtFixedRate(task, 500, 2000);
    }

    private void disableRinger() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android M and later, switching to silent without notification-policy access throws
        // SecurityException, so the method returns early instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !nm.isNotificationPolicyAccessGranted()) {
            Logger.warning(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
            return;
        }

        Logger.debug(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The previous mode is saved before silencing so it can be restored later. -1 means
        // nothing was saved.
        savedRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    private void startSipAndAccount() {
        try {
            // A pjsua start failure is reported but does not stop account setup below.
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.error(TAG, "Error starting PJSUA: " + e);
            App.getInstance().settingsManagerQ.notifyAccountStatus(false, lastCallId, e.getMessage());
        }

        // SIP over mobile defaults to allowed when the preference was never set.
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        if (!sipOverMobile && App.getInstance().isMobileConnected()) {
            Logger.warning(TAG, "Not adding account, SIP disabled for mobile");
        } else if (App.getInstance().isNetworkAvailable()) {
            try {
                addAccount("onCreate");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.error(TAG, "Error adding account:" + e);
                App.getInstance().settingsManagerQ.notifyAccountStatus(false, lastCallId, e.getMessage());
            }
        } else {
            Logger.warning(TAG, "Not adding account, no network connectivity");
        }
    }

    private void restartPeriodicTask() {
        // Removing first keeps a single self-rescheduling chain. Without it, each call would add
        // another 60 s loop.
        handler.removeCallbacks(periodicTask);
        handler.post(periodicTask);
    }

    /**
     * avatarLocation must point to a decodable image. decodeFile returns null otherwise, and
     * compress then throws. Base64.DEFAULT inserts line breaks into the output.
     */
    private String encodeAvatarBase64(String avatarLocation) {
        Logger.debug(TAG, "encodeAvatarBase64 avatarUri=" + avatarLocation);

        Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarLocation).getPath());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object

        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

        return encodedImage;
    }

    private static void refreshApp() {
        App.getInstance().refresh();
    }

    private static String answerAfterHeader = "answer-after=0";

    private static String glocomIdHeader = "x-glocom-id";

    public interface CallInfoListener {
        void onCallInfo(CallInfo info);
    }

    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int bitrate) {
        }
    }

    boolean bound;
    Handler handler;
    BroadcastReceiver broadcastReceiver;
    SharedPreferences prefs;
    public static final String TAG = PwService.class.getSimpleName();

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * Read when the instance is constructed, so App and its profile must exist before the service
     * is created.
     */
    private AccountMode settings = App.getInstance().profile.getSipConnectionType();

    private final IBinder binder = new LocalBinder();

    int lastState = -1;

    EventBus eventBus = EventBus.getDefault();

    private boolean initialized = false;

    private PwConnection apiClient;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private VolumeKeyObserver jsonClient;

    /**
     * Two threads are shared by background file work such as clearAvatars.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private Executor executor2;

    private boolean busy = false;

    /**
     * Copy-on-write lets listeners be added or removed while callbacks iterate over the list.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<CallInfoListener>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private int activeCallId = -1;
    private int lastCallId = -1;
    private int completedElsewhereCallId = -1;

    private Pjsua pjsua;
    private PjsuaMultipleAccountsManager accountManager;
    private boolean connected;

    private int savedRingerMode = -1;
    private Timer timer;
    private boolean inCallMode;
    private TelephonyManager telephonyManager;
    private CallPhoneStateListener phoneStateListener;
    private Map<String, ShapeLayer> callStatsByCallId = new HashMap<>();
    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver connectivityReceiver;
    private int startId;
    private boolean dndActive;
    private CallAudioRouter avatarStore;
    private int retryCount = 0;
    private int recorderId = -1;
    private int activeCallId2 = -1;
    private List<CodecPriorityActivity.CodecEntry> audioCodecs = null;
    private List<CodecPriorityActivity.CodecEntry> codecPriorities = null;
    private int lastRecorderState = -1;
    private ConnectListener cache = new ConnectListener();

    public int ipChangeOpType;

    /**
     * Runs on the handler's thread and reschedules itself every 60 s. The chain stops once handler
     * is null.
     */
    Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            ChatSyncManager.getInstance().purgeStaleMessages();
            refreshInBackground();

            if (handler != null)
                handler.postDelayed(periodicTask, 60000);
        }
    };

}
