/*
 * Runs the app's long-lived background service, which owns two connections and bridges both to the
 * rest of the app through EventBus. One is a PwConnection (apiClient) used for request/response
 * commands and pushed server events: connect() creates it and installs the event-name-to-class
 * table, onConnected logs in, onMessages hands a batch of action responses to handleActions, and
 * onMessage dispatches each live event by its class. The other is the PJSIP stack (pjsua), started
 * from onCreate on executor2, given SIP accounts by addAccount, and reporting calls, registration
 * and IP changes through the PjsuaListener callbacks. UI requests arrive as EventBus events whose
 * onEvent handlers build ApiRequests or call pjsua directly, and results go back as posted events.
 * Fields such as busy, activeCallId2, timer and recorderId are shared between these paths and
 * several executors, and onDestroy sets initialized to true so late events are ignored.
 */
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
import app.renlevia.ConnectorWebSocketClient;
import app.notification.NotificationHelper;
import app.sms.SmsMessageWithSlide;
import app.util.AppUtils;
import app.util.Logger;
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
import com.google.gson.JsonArray;
import androidx.work.WorkManager;
import android.os.Environment;
import android.text.TextUtils;
import com.zenvavan.glocomgo.pw.events.CallEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.FetchSMSEventsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import app.util.PhoneNumberUtils2;
import app.contacts4.ContactInfo;
import app.chat.Extension;
import app.chat.Recent;
import app.chat.Voicemail;
import app.chat.VoicemailDao;
import app.recent.RecentCallMigrator;
import events.SmsEvent;
import events.CallbackResponseEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import org.pjsip.Account;
import org.pjsip.AccountInfo;
import org.pjsip.LoggingConfig;
import org.pjsip.PjsuaConfig;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import com.zenvavan.glocomgo.pw.events.AdminAssignedEvent;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordingStatusEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatListDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatSentEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConnectionStateEvent;
import com.zenvavan.glocomgo.pw.events.DoNotDisturbEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionPresenceEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionStateEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionStatusEvent;
import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.MessageCountEvent;
import com.zenvavan.glocomgo.pw.events.MessageIdsEvent;
import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.events.MessageReceivedEvent;
import com.zenvavan.glocomgo.pw.events.MessageUnpinnedEvent;
import com.zenvavan.glocomgo.pw.events.MobilePhonesChangedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.PbxReloadEvent;
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent;
import com.zenvavan.glocomgo.pw.events.SessionIdEvent;
import com.zenvavan.glocomgo.pw.events.SessionMutedEvent;
import com.zenvavan.glocomgo.pw.events.SessionRefEvent;
import com.zenvavan.glocomgo.pw.events.SessionTimestampEvent;
import com.zenvavan.glocomgo.pw.events.SessionUnreadEvent;
import com.zenvavan.glocomgo.pw.events.SessionsListEvent;
import com.zenvavan.glocomgo.pw.events.SmsDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.SmsSentEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.snetconnect.mobile6.R;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.pjsip.Credentials;
import org.xbill.DNS.SRVRecord;
import navigation.NavItem;
import androidx.work.ExistingPeriodicWorkPolicy;
import com.zenvavan.glocomgo.AppConfig;
import com.zenvavan.glocomgo.api.ServiceProvider;
import com.zenvavan.glocomgo.api.ApiClient;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.SmsResponse;
import com.zenvavan.glocomgo.workers.SolsaBexContactsFetchWorker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import app.chat.actions2.FetchBrandingInfoAction;
import ui.callback.CallbackPhoneNumber;
import app.settings.PhoneNumber;
import retrofit2.Callback;
import retrofit2.Response;
import android.widget.Toast;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.pw.model.FetchPresenceResponse;
import com.zenvavan.glocomgo.ui.chat.ChatFileSyncResponse;
import com.zenvavan.glocomgo.ui.chat.FetchAllSessionsResponse;
import com.zenvavan.glocomgo.ui.chat.FetchParticipantsResponse;
import com.zenvavan.glocomgo.ui.chat.FetchSessionResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.FeaturesEvent;

import app.util.AppLogger;
import app.events.CallerIdRefreshEvent;
import status.LogoutEvent;
import status.ReconnectingEvent;
import java.util.Objects;
import android.Manifest;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.work.WorkInfo;
import callevents.CallStateChangedEvent;
import events.IpChangeEvent;
import calls.CallLogger;
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.google.gson.reflect.TypeToken;
import common.NetworkChangeEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import events.FetchedSmsEvents;

import app.util.PermissionUtils;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import util.ParticipantsCallback;
import org.pjsip.RegInfo;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse;
import app.chat.actions2.AssignAdminAction;
import app.chat.actions2.CreateSharedGroupAction;
import events.ServiceStartEvent;
import app.chat.actions2.FetchMessageInfoAction;
import app.chat.actions2.FetchSingleChatMessageAction;
import app.chat.actions2.SendChatMessageAction;
import app.chat.FileMessage;
import com.zenvavan.glocomgo.fcm.FcmAction;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import android.os.Bundle;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;
import events.CallTransferEvent;
import events.FlagHolder;
import events.ShutdownEvent;
import app.meeting.model.LicenseInfo;

/**
 * Acts as the sink for PwConnection messages and connection changes, as the listener for PJSIP
 * call, registration and IP change callbacks, and as a LifecycleOwner so that LiveData can be
 * observed from onCreate with the service's own lifecycle.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener,

        PjsuaListener, LifecycleOwner {

    /**
     * Handed out by onBind; a component bound to the service calls getService to reach this same
     * instance and invoke its public methods directly.
     */
    public class LocalBinder extends Binder {

        public PwService getService() {
            return PwService.this;
        }
    }

    /**
     * Resolves both paths canonically, so '..' segments and symbolic links are collapsed before
     * the prefix test, and appends a separator so a sibling folder such as voicemail2 is not taken
     * as inside voicemail. Example: folder files/voicemail and file files/voicemail/new/../../x
     * resolve to files/voicemail/ and files/x, so the result is false. An IOException while
     * resolving also yields false, so callers skip that file.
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
     * Removes the local copies of the given voicemail files first, then asks the server to move
     * the same file names from the original folder to the target folder. Local deletion does not
     * wait for or depend on the server answer. The outcome is reported as a VoicemailArchive
     * event: success carries the voicemail ids from the request event, a failed response or a
     * transport error carries the error message.
     */
    private void archiveVoicemails(PwEvents.ArchiveVoicemail event) {
        Logger.debug(TAG, "archiveVoicemails " + event);
        for (String fileName : event.getFileNames()) {
            File voicemailFile = new File(getFilesDir() + "/voicemail/" + event.getOriginalFolder() + "/" + fileName);
            // The containment test is against the voicemail root rather than the original
            // subfolder, so any name that stays under voicemail is accepted; a file that does not
            // exist is simply skipped.
            if (isInsideFolder(new File(getFilesDir() + "/voicemail"), voicemailFile) && voicemailFile.exists()) {
                voicemailFile.delete();
            }
        }

        // The request lists the same file names that were deleted locally, in the order the event
        // gave them.
        ApiRequest request = new ApiRequest("cmd_vm_move_to_folder");
        request.getBody().addProperty("from_folder", event.getOriginalFolder());
        request.getBody().addProperty("to_folder", event.getTargetFolder());
        JsonArray deleteFiles = new JsonArray();
        for (String file : event.getFileNames()) {
            deleteFiles.add(file);
        }
        request.getBody().add("files", deleteFiles);

        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new PwCommand.ResponseListener<VoicemailFileResponse>() {
            @Override
            public void onError(Throwable exception) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError " + exception);
                eventBus.post(new PwEvents.VoicemailArchive(exception.getMessage()));
            }

            @Override
            public void onResult(VoicemailFileResponse returnedResponse) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: " + returnedResponse);
                // isSuccess decides whether the ids or the server's error message are posted; both
                // cases use the same event type.
                if (returnedResponse.isSuccess()) {
                    eventBus.post(new PwEvents.VoicemailArchive(true, event.getVoicemailIds()));
                } else {
                    eventBus.post(new PwEvents.VoicemailArchive(returnedResponse.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Puts every call pjsua currently enumerates on hold, with no extra SIP data; makeCall runs it
     * right before dialling so the new call is the only one not held. A failure on one call throws
     * and leaves the later calls in the array unheld.
     */
    private void holdExistingCalls() throws PjSipException {
        Logger.debug(TAG, "holdExistingCalls");
        int callIds[] = pjsua.enumCalls();

        for (int j = 0; j < callIds.length; j++)
            pjsua.callSetHold(callIds[j], null);
    }

    /**
     * Connection state listener
     */
    class ConnectListener implements ConnectorWebSocketClient.StateListener {
        /**
         * Only a transition to CONNECTED triggers work; the licence check runs on a fresh
         * single-thread executor so the thread reporting the state is not held up by the
         * repository read.
         */
        @Override
        public void onConnectionStateChanged(ConnectorWebSocketClient.ConnectionState state) {
            if (state.equals(ConnectorWebSocketClient.ConnectionState.CONNECTED)) {
                Executors.newSingleThreadExecutor().execute(() -> applyCallSettings());
            }
        }

        /**
         * Keeps the meeting flag and the meeting navigation entry in step with the licence info
         * from the message repository: licensed adds the entry, unlicensed removes it, and missing
         * licence info is handled the same as unlicensed.
         */
        private void applyCallSettings() {
            LicenseInfo status = App.getInstance().pjsipManager.getMessageRepository().getLicenseInfo();
            if (status != null) {
                App.getInstance().userProfile.setMeetingEnabledFlag(status.getLicensed());
                if (!status.getLicensed()) {
                    removeMeetingNavItem();
                } else {
                    addMeetingNavItem();
                }
            } else {
                App.getInstance().userProfile.setMeetingEnabledFlag(false);
                removeMeetingNavItem();
            }
        }
    }

    /**
     * Builds the default audio codec order once: Opus 128, G.722 127, G.711 u-law 126, G.711 a-law
     * 125. updateCodecPriorities applies these values when no user order is saved, so Opus is
     * preferred by default. getAudioCodecs hands out copies of this list.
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

    /**
     * Compares the given string with each call's remote info by exact equality; makeCall passes
     * the full SIP URI it built, so a match requires the same formatting. Throws if pjsua cannot
     * enumerate or describe a call.
     */
    private boolean isCallActiveWith(String number) throws PjSipException {
        for (CallInfo call : getCalls()) {
            if (number.equals(call.getRemoteInfo()))
                return true;
        }
        return false;
    }

    /**
     * Deletes the files directly inside avatars, voicemail/new and voicemail/old on the executor,
     * logging each one; subfolders are not descended into and a missing folder is only logged. The
     * ShutdownEvent handler calls it for a logged-out user.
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

                // Runs after the deletions, so the service is stopped only once the files are
                // gone; stopSelf with an id takes effect only if that id is the most recent start
                // request.
                if (connected) {
                    stopSelf(startId);
                }
            }
        });
    }

    /**
     * Builds the legacy codec list once, every entry with priority 0. updateCodecPriorities
     * applies these after the main list in both of its branches, so speex, iLBC and GSM always end
     * at priority 0 whatever order the user saved.
     */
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
     * Makes sure App points at this service, then creates the PwConnection only on the first call;
     * later calls reuse it, so the event table from registerEvents is installed once per
     * connection object. Creating it also resets the settings manager state and clears busy so the
     * new connection can start a chat fetch job. Every call, new or reused, ends with connect(),
     * which onConnected answers by logging in.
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
            registerEvents(); // the connection exists only from here on
        } else {
            Logger.debug(TAG, "Reusing existing PW connection");
        }
        apiClient.connect();
    }

    /**
     * Reads only the first character of the PBX version string as the major version. Example:
     * '7.1' gives 7 and returns true; '6.9' gives 6 and returns false; a null or empty string or a
     * non-digit first character leaves 0 and returns false. onMessages logs the user out when this
     * is false.
     */
    private boolean isVersionAtLeastSeven() {
        int pbxPrefixVersion = 0;
        Profile profile = App.getInstance().profile;

        if (profile.getPbxVersion() != null && profile.getPbxVersion().length() > 0) {
            try {
                pbxPrefixVersion = Integer.parseInt(profile.getPbxVersion().substring(0, 1));
            } catch (NumberFormatException e) {
            }

        }
        return Integer.parseInt("7") <= pbxPrefixVersion;
    }

    /**
     * Stores a Session row built from the three strings in the chat message DAO, then runs
     * executePendingChatSyncJob, which takes a stored Session and fetches messages for the chat it
     * names. The range-fetch failure handlers call this with a session id and the two range
     * bounds.
     */
    private void sendSmsMessage(String destination, String text, String slideType) {
        Session session = new Session(destination, 1, text, slideType);
        App.getInstance().roomDb.getChatMessageDao().insertSession(session);

        executePendingChatSyncJob();
    }

    /**
     * Bulk-inserts every call in the history response into the recents table; handleActions runs
     * it on the background executor so the database work stays off the response thread.
     */
    private static void storeCallHistory(final CallHistoryResponse response) {
        App.getInstance().roomDb.getSmsDao().insertAllRecents(response.getCalls());
    }

    /**
     * Decodes the whole Base64 payload into memory, creates voicemail/new or voicemail/old as
     * needed, and writes the bytes over any existing file of the same name. The file name comes
     * from the server response, so it is checked against the chosen folder first and a name
     * resolving outside it is logged and dropped. Any write error is printed and swallowed; the
     * caller posts VoicemailFile regardless.
     */
    private void decodeAndSaveVoicemail(String data, String fileName, boolean newVm) {
        Logger.debug(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newVm);

        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);

        String folder = newVm ? "new" : "old";

        try {
            new File(getFilesDir() + "/voicemail/" + folder + "/").mkdirs();
            File file = new File(getFilesDir() + "/voicemail/" + folder + "/" + fileName);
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
     * The parameter receives the sipOverMobile preference. When SIP is allowed, or the device is
     * not on mobile data, the method either adds an account if none exists or lets pjsua run its
     * IP change handling for the existing one. When SIP over mobile is off and mobile data is in
     * use, all accounts are removed and the account status is set to the sip_disabled_on_mobile
     * text.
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
                // Accounts tracked by the multi-account manager go first; account 0 is deleted
                // separately because legacy and direct registration add it with pjsua alone.
                accountManager.deleteAllAccounts();

                if (pjsua.accountGetCount() != 0)
                    pjsua.accountDelete(0);

                App.getInstance().settingsManagerQ.notifyAccountStatus(false, 0, getString(com.snetconnect.mobile6.R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the stored message for a failed-SMS event, by server id when present, otherwise by the
     * local id, and gives up when neither finds a row. While any subscriber for
     * FailedSmsMessageNotify exists the event is posted instead of showing the notification here;
     * this service subscribes to that type itself while registered, and its handler shows the same
     * SMS notification.
     */
    private void notifyFailedSmsMessage(SmsFailedEvent smsFailedEvent) {
        if (smsFailedEvent == null) {
            return;
        }

        final SmsMessage smsMessage;

        if (smsFailedEvent.getServerId() != null) {
            smsMessage = App.roomDb.getLogDao().findByIdAlt(smsFailedEvent.getServerId());
        } else if (smsFailedEvent.getGlocomId() != null) {
            smsMessage = App.roomDb.getLogDao().findById(smsFailedEvent.getGlocomId());
        } else {
            smsMessage = null;
        }

        if (smsMessage == null) {
            return;
        }

        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedSmsMessageNotify.class)) {
            EventBus.getDefault().post(
                    new PwEvents.FailedSmsMessageNotify(smsMessage)
            );
            return;
        }
        NotificationHelper.getInstance(App.getInstance()).showSmsNotification(smsMessage);
    }

    /**
     * Fails SMS that have been pending longer than the given number of minutes. The threshold is
     * now minus the window: 10 minutes gives 600,000 ms. The product is formed in int before
     * widening, which stays exact up to 35,791 minutes; the only caller passes 10. Rows from the
     * query are checked again against the threshold before being changed.
     */
    private static void markExpiredFailedSmsMessages(int expirationTime) {
        long expirationTimeInMillis = expirationTime * 60 * 1000;
        long expirationTimestamp = System.currentTimeMillis() - expirationTimeInMillis;

        // set not_successful status for every SMS which exceeds expiration timestamp
        List<SmsMessageWithSlide> failedPendingMessages = App.getInstance().roomDb.getLogDao().getContactMessages(expirationTimestamp);

        for (SmsMessageWithSlide smsMessageWithSlide : failedPendingMessages) {

            long sentTimestamp = smsMessageWithSlide.getSentTimestamp();

            // Each expired row gets value 4 through countUnreadById, the same value
            // updateSmsStatus writes when a send fails.
            if (sentTimestamp < expirationTimestamp) {
                App.roomDb.getLogDao().countUnreadById(smsMessageWithSlide.getSmsId(), 4);
                Logger.debug(TAG, "markExpiredFailedSmsMessages: notSuccessful");
                // For a row with type 1 and slide type 2, work tagged UNIQUE_SMS_ followed by the
                // SMS id is cancelled as well, so queued work for that message stops together with
                // it.
                if (smsMessageWithSlide.getType() == 1 && smsMessageWithSlide.getSlideType() == 2) {
                    WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag("UNIQUE_SMS_" + smsMessageWithSlide.getSmsId());
                }

                // With a FailedChatMessageNotify subscriber present, a FailedSmsMessageNotify is
                // posted and continue skips the direct notification; this service subscribes to
                // both types while it is registered.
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
     * Starts the service in the way each platform level allows. Older releases, as decided by
     * AppUtils.isOldAndroid, use startService; newer ones use startForegroundService. From Android
     * 12 the platform can refuse a foreground start with
     * ForegroundServiceStartNotAllowedException, for example while the app is in the background,
     * so that branch catches and logs it instead of crashing, and the service then stays
     * unstarted.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void moveToStartedState(Context context) {
        Intent foreground = new Intent(context, PwService.class);
        if (AppUtils.isOldAndroid()) {
            Logger.debug(TAG, "moveToStartedState: Running on Android N or lower - startService(intent)");
            context.startService(foreground);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Logger.debug(TAG, "moveToStartedState: Running on Android S - startForegroundService(intent)");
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
     * Same flow as archiveVoicemails with cmd_vm_delete: local files are removed first, then the
     * server is asked to delete the names from the original folder, and a VoicemailDelete event is
     * posted with the ids on success or the error message otherwise.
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
        request.getBody().addProperty("from_folder", event.getOriginalFolder());
        JsonArray deleteFiles = new JsonArray();
        for (String file : event.getFileNames()) {
            deleteFiles.add(file);
        }
        request.getBody().add("files", deleteFiles);

        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new PwCommand.ResponseListener<VoicemailFileResponse>() {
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
     * Destroys the pjsua recorder and resets recorderId to -1 even when destroy fails, so
     * onCallState, which destroys only while recorderId is above -1, does not try the same id
     * again.
     */
    private void destroyRecorder() {
        try {
            pjsua.recorderDestroy(recorderId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        recorderId = -1;
    }

    /**
     * Starts one stats timer for the whole service. If a timer exists the call returns, so
     * statistics follow the first confirmed call until onCallState cancels the timer when no
     * confirmed call remains. The task first runs 500 ms after scheduling and then every 2000 ms.
     */
    private void startCallStatsCollecting(final CallInfo callInfo) {
        Logger.debug(TAG, "startCallStatsCollecting callStatsTimer is null: " + (timer == null));
        if (timer != null) {
            return;
        }

        timer = new Timer("stats");

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    // Ticks do nothing unless setDndActive(true) was called; reading statistics,
                    // starting the recording and storing samples all sit behind this flag.
                    if (!dndActive) {
                        return;
                    }
                    // The id is fixed from the CallInfo captured when collection started, so every
                    // tick samples that call.
                    final CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.debug(TAG, "stats=" + stats);
                    // Recording is started from the first active tick, which is how startRecording
                    // gets the codec details for the file name; inCallMode keeps later ticks from
                    // starting a second recorder.
                    startRecording(callInfo, stats);
                    // Samples are grouped per SIP Call-ID; the first tick for a call creates the
                    // entry labelled with its remote contact.
                    if (!callStatsByCallId.containsKey(callInfo.getCallId())) {
                        callStatsByCallId.put(callInfo.getCallId(), new ShapeLayer(callInfo.getRemoteContact()));
                    }

                    // The label is the codec name, '@', the clock rate and 'kHz' as given, so opus
                    // at 48000 becomes 'opus@48000kHz'. Each sample holds TX and RX maximum
                    // jitter, average bit rates divided by 1000 (64000 bps becomes 64.0), packet
                    // loss percentages, and retryCount divided by 1000, where retryCount holds the
                    // last value from onBitrateChanged, so 32000 becomes 32.0.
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

                    // The CallInfo captured when collection started is posted on every tick, not a
                    // freshly read one.
                    eventBus.post(callInfo);

                } catch (PjSipException e) {
                    Logger.warning(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();

                    // Any PJSIP error ends collection on this timer object.
                    timer.cancel();
                }
            }
        };
        timer.scheduleAtFixedRate(task, 500, 2000);
    }

    /**
     * Silences the ringer while a GSM call rings during a SIP call. From Android 6 changing the
     * ringer mode needs notification policy access, so without it nothing is changed. The previous
     * mode is saved first so the phone state listener can restore it when the GSM call ends.
     */
    private void disableRinger() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !nm.isNotificationPolicyAccessGranted()) {
            Logger.warning(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
            return;
        }

        Logger.debug(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        savedRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Runs on executor2 from onCreate. pjsua is started first, and a failure is reported but does
     * not stop the account step. An account is then added unless SIP over mobile is switched off
     * while on mobile data, or no network is available; both skipped cases only log, and a later
     * start command or connectivity change adds the account when pjsua has none.
     */
    private void startSipAndAccount() {
        try {
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.error(TAG, "Error starting PJSUA: " + e);
            App.getInstance().settingsManagerQ.notifyAccountStatus(false, lastCallId, e.getMessage());
        }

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

    /**
     * Removes any pending run of periodicTask before posting a new one, so repeated calls keep a
     * single 60-second chain instead of several running side by side.
     */
    private void restartPeriodicTask() {
        handler.removeCallbacks(periodicTask);
        handler.post(periodicTask);
    }

    /**
     * Loads the image at the URI's path, re-encodes it as JPEG at quality 100 and returns Base64
     * text. Base64.DEFAULT inserts line breaks into long output, and the text is sent as produced.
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

    /**
     * Asks the settings manager to refresh its state.
     */
    private static void refreshApp() {
        App.getInstance().settingsManagerQ.refresh();
    }

    /**
     * An incoming INVITE whose raw data contains this text is answered automatically, but only
     * when it is the only call pjsua has.
     */
    private static String answerAfterHeader = "answer-after=0";

    /**
     * Header name searched for in raw INVITE data by extractValue; its value links the call to the
     * server call uid in presenceStore.
     */
    private static String glocomIdHeader = "x-glocom-id";

    /**
     * Registered through registerCallStateListener; onCallState calls every listener on the main
     * thread with the CallInfo pjsua reported.
     */
    public interface CallInfoListener {
        void onCallInfo(CallInfo info);
    }

    /**
     * Posted by onBitrateChanged; the constructor keeps no value, so subscribers learn only that
     * the bitrate changed.
     */
    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int callId) {
            super();
        }
    }

    /**
     * Returned from onUnbind. Android calls onRebind for later binds only when onUnbind returned
     * true.
     */
    boolean bound;
    /**
     * Created in onCreate on the thread running it; passed to PwConnection and used to schedule
     * periodicTask.
     */
    Handler handler;
    /**
     * The CONNECTIVITY_ACTION receiver from registerNetworkReceiver that reconnects the PW
     * connection; onDestroy and the ShutdownEvent handler both unregister it, each catching the
     * error raised when it is already gone.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Default shared preferences taken in onCreate; holds values such as appQuit, the department
     * set and LAST_REPORT_TIME. Much of the other code reads App.getInstance().prefs instead.
     */
    SharedPreferences prefs;
    public static final String TAG = PwService.class.getSimpleName();

    private final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);
    /**
     * The SIP connection mode in use. It starts from the profile and each addXxxAccount method
     * overwrites it; onRegState treats registrations specially only for NORMAL, where several SRV
     * accounts can be registering at once.
     */
    private ServerSyncMode settings = App.getInstance().profile.getSipConnectionType();

    private final IBinder binder = new LocalBinder();

    /**
     * Network type last seen by registerNetworkReceiver, using ConnectivityManager type values, or
     * -1 when there was no active network. A change, such as Wi-Fi (1) to mobile (0), reconnects
     * the PW connection.
     */
    int lastState = -1;

    EventBus eventBus = EventBus.getDefault();

    /**
     * False from onCreate until onDestroy sets it true; onMessage and the network receiver check
     * it and stop handling once the service is being torn down.
     */
    private boolean initialized = false;

    /**
     * Created lazily by connect() and kept for the life of the service; null until the first
     * connect.
     */
    private PwConnection apiClient;
    /**
     * Filled from the sys_info response; sendUsageReport reads it, so the report can run only
     * after that response has been parsed.
     */
    private SysInfo sysInfo;
    /**
     * Filled from the cmd_sys_features response; its feature strings become profile flags.
     */
    private SysFeaturesResponse sysFeatures;
    /**
     * Content observer over system settings created in onCreate; the register and unregister
     * methods check its isRegistered flag so repeated calls neither register twice nor unregister
     * twice.
     */
    private VolumeKeyObserver jsonClient;

    /**
     * Two-thread pool for work off the main thread. Tasks submitted back to back can run at the
     * same time, for example storeExtensions and refreshRecentCallAvatars from
     * processExtensionsResponse.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    /**
     * The App executor, assigned in onCreate. pjsua start, restart and destroy, network change
     * handling and recorder teardown run on it.
     */
    private Executor executor2;

    /**
     * True while a chat message fetch job from executePendingChatSyncJob is in flight, so only one
     * runs at a time. Cleared when the job gets a result or error, when no session is pending, on
     * disconnect, when the connection is destroyed, and when connect() builds a new connection.
     */
    private boolean busy = false;

    /**
     * Copy-on-write so onCallState can iterate on the main thread while listeners are added or
     * removed from other threads.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<CallInfoListener>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the last network type: set from getNetworkType in onCreate and compared and updated in
     * ConnectivityReceiver.onNetworkChanged.
     */
    private int activeCallId = -1;
    /**
     * Passed as the code argument when starting pjsua or adding an account fails.
     */
    private int lastCallId = -1;
    /**
     * Call id from onCallCompletedElsewhere; when that call disconnects, onCallState skips its
     * missed-call log and notification and resets this to -1.
     */
    private int completedElsewhereCallId = -1;

    /**
     * The PJSIP wrapper from App; onCreate takes it after App.startPjsip, and prepareSipRestart
     * replaces it after shutting PJSIP down and starting it again.
     */
    private Pjsua pjsua;
    /**
     * Built in onCreate around pjsua; tracks accounts added per SRV record and the id of the
     * account chosen as default.
     */
    private PjsuaMultipleAccountsManager accountManager;
    /**
     * True once onStartCommand has run; stopAll and the non-logout ShutdownEvent path clear it,
     * and clearAvatars stops the service only while it is true.
     */
    private boolean connected;

    /**
     * Ringer mode saved by disableRinger; -1 means nothing saved, so the idle handler leaves the
     * ringer alone.
     */
    private int savedRingerMode = -1;
    /**
     * Stats timer from startCallStatsCollecting; null means none, and the disconnect path cancels
     * and clears it when no confirmed calls remain.
     */
    private Timer timer;
    /**
     * True once a recorder was started for the current call; reset on every disconnect so the next
     * call can be recorded.
     */
    private boolean inCallMode;
    private TelephonyManager telephonyManager;
    private CallPhoneStateListener phoneStateListener;
    /**
     * Per-call statistics keyed by SIP Call-ID, written on the stats timer thread and returned
     * directly by getRemoteContacts.
     */
    private Map<String, ShapeLayer> callStatsByCallId = new HashMap<>();
    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Latest start id from onStartCommand, used with stopSelf so a stop takes effect only when no
     * newer start request arrived.
     */
    private int startId;
    /**
     * Gate for the stats timer; set only through setDndActive.
     */
    private boolean dndActive;
    /**
     * The CallAudioRouter singleton, used here to monitor Bluetooth, stop ringing and stop the
     * router on destroy.
     */
    private CallAudioRouter avatarStore;
    /**
     * Latest value from onBitrateChanged; the stats timer stores it divided by 1000.
     */
    private int retryCount = 0;
    /**
     * Id of the pjsua recorder for the current call, or -1 when there is none.
     */
    private int recorderId = -1;
    /**
     * The call to re-invite after an IP change. Set by makeCall, reinviteCall and
     * setCurrentCallId; cleared to -1 by hangupCall and by any call reaching the disconnected
     * state.
     */
    private int activeCallId2 = -1;
    private List<CodecPriorityActivity.CodecEntry> audioCodecs = null;
    private List<CodecPriorityActivity.CodecEntry> codecPriorities = null;
    /**
     * Call id whose disconnect also stops ringing and releases audio focus; -1 when none.
     * onCallState resets it after use.
     */
    private int lastRecorderState = -1;
    /**
     * ConnectListener registered with the chat controller in onCreate; the same instance is
     * removed in onDestroy, so it must not be replaced in between.
     */
    private ConnectListener cache = new ConnectListener();

    /**
     * Last operation type reported by onIpChangeProgress.
     */
    public int ipChangeOpType;

    /**
     * Each run calls ChatSyncManager.purgeStaleMessages, starts the expired-SMS sweep in the
     * background and schedules itself again 60 seconds later while handler is set;
     * restartPeriodicTask starts the chain.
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

    /**
     * Brings PJSIP up in the order the PJSUA API requires: create, init with user agent, logging
     * and media settings, create transports, start, and only then the Opus settings. Settings come
     * from App preferences, each with a default, so a preference change takes effect on the next
     * start or restart.
     */
    private void startPjsua() throws PjSipException {
        Logger.d(TAG, "startPjsua");

        pjsua.createPjsua();

        String userAgent = AppUtils.getAppVersionName();
        Logger.d(TAG, "SIP user agent: " + userAgent);

        // Update config
        PjsuaConfig ua_cfg = new PjsuaConfig();
        // One PJSIP worker thread; the user agent is the app version name.
        ua_cfg.setThreadCount(1);
        ua_cfg.setUserAgent(userAgent);


        boolean useStun = App.getInstance().prefs.getBoolean("STUN_ENABLED", false);
        Logger.d(TAG, "useStun=" + useStun);

        // STUN is off unless STUN_ENABLED is set. The server list is split on commas: 'a,b' gives
        // two servers, 'a' gives one, and an empty string gives none, still passed as an empty
        // list. Names are not trimmed.
        if (useStun) {
            String stunServers = App.getInstance().prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            ArrayList<String> servers = new ArrayList<>();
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
        // Level 6 is used for both the log file level and the console.
        log_cfg.setLevel(6);
        log_cfg.setConsoleLevel(6);

        // Media config
        MediaConfig mediaConfig = new MediaConfig();
        // Media runs at 16 kHz mono on both the conference bridge and the sound device, with a 120
        // ms initial jitter buffer delay; packet time defaults to 20 ms.
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);

        int ptime = App.getInstance().prefs.getInt("MEDIA_PTIME", 20);
        mediaConfig.setPtime(ptime);

        // TX and RX drop percentages default to 0, so no packets are dropped unless the
        // preferences are set.
        int tx_drop = App.getInstance().prefs.getInt("MEDIA_TX_DROP", 0);
        int rx_drop = App.getInstance().prefs.getInt("MEDIA_RX_DROP", 0);
        mediaConfig.setTxDropPercentage(tx_drop);
        mediaConfig.setRxDropPercentage(rx_drop);

        // Echo cancellation options and tail length, default 30, apply only when WEB_RTC_EC is
        // set; the option value is passed through unchanged.
        boolean webRtcEnabled = App.getInstance().prefs.getBoolean("WEB_RTC_EC", false);
        Logger.d(TAG, "webRtcEnabled=" + webRtcEnabled);
        if (webRtcEnabled) {
            mediaConfig.setEcOptions(0x03);
            int tail = App.getInstance().prefs.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.d(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }


        // Init must happen before transports are created and before start.
        pjsua.initPjsua(ua_cfg, log_cfg, mediaConfig);

        // Transport config
        TransportConfig transportConfig = new TransportConfig();


        // With QOS_ENABLED the transport and its TLS setting both get QoS type 3.
        boolean qosVoice = App.getInstance().prefs.getBoolean("QOS_ENABLED", false);
        Logger.d(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(0x18);

            transportConfig.setQosType(3);

            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(3);

            transportConfig.setTlsSetting(tlsSetting);
        }


        // Two transports are created from the same config, one per type value; every resulting
        // transport is then logged.
        pjsua.transportCreate(2, transportConfig);
        pjsua.transportCreate(3, transportConfig);

        int[] transport_ids = pjsua.enumTransports();

        Logger.d(TAG, "transportIds: " + Arrays.toString(transport_ids));

        for (int i = 0; i < transport_ids.length; i++) {
            Logger.d(TAG, "transport info: " + pjsua.transportGetInfo(transport_ids[i]));
        }


        // Audio devices are listed for the log only.
        List audioDevices = pjsua.enumAudioDevices();
        Logger.d(TAG, "audio devices: " + audioDevices);
        // After start, codec priorities stay at PJSIP defaults until addAccount runs
        // updateCodecPriorities.
        pjsua.startPjsua();

        Logger.d(TAG, "codecsInfo=" + Arrays.toString(pjsua.getCodecsInfo()));


        Logger.d(TAG, "codecsInfo after updating priority: " + Arrays.toString(pjsua.getCodecsInfo()));

        // Opus defaults: 16000 Hz sample rate, 48000 bps, complexity 10, packet loss 1, variable
        // bit rate and initial bitrate 8000. The bitrate is capped at 500000, so 600000 becomes
        // 500000 while 48000 passes unchanged.
        int opus_sample_rate = App.getInstance().prefs.getInt("OPUS_SAMPLE_RATE", 16000);
        int opus_bitrate = App.getInstance().prefs.getInt("OPUS_BITRATE", 48000);
        int opus_complexity = App.getInstance().prefs.getInt("OPUS_COMPLEXITY", 10);
        int packet_loss = App.getInstance().prefs.getInt("OPUS_PACKET_LOSS", 1);
        boolean opus_vbr = App.getInstance().prefs.getBoolean("OPUS_VBR", true);
        int opus_initial_bitrate = App.getInstance().prefs.getInt("OPUS_INITIAL_BITRATE", 8000);


        opus_bitrate = Math.min(opus_bitrate, 500000);

        Logger.d(TAG, "Opus sampleRate=" + opus_sample_rate +
                " bitrate=" + opus_bitrate + " complexity=" + opus_complexity + " packetLoss=" + packet_loss);

        OpusCodecConfig codecConfig = new OpusCodecConfig();
        // OPUS_VBR true turns constant bit rate off.
        codecConfig.setConstantBitRate(!opus_vbr);
        codecConfig.setChannelCount(1);
        codecConfig.setSampleRate(opus_sample_rate);
        codecConfig.setComplexity(opus_complexity);
        codecConfig.setBitRate(opus_bitrate);
        codecConfig.setPacketLoss(packet_loss);
        codecConfig.setInitialBitrate(opus_initial_bitrate);
        Logger.d(TAG, "OpusCodecConfig=" + codecConfig);


        pjsua.setOpusCodecConfig(codecConfig);
    }

    /**
     * Runs on executor2 from onDestroy: destroys the pjsua instance, then lets App shut PJSIP down
     * on its scheduled executor.
     */
    private void destroyPjsua() {
        pjsua.destroy2(0);
        App.getInstance().getExecutors().scheduled().execute(() -> App.getInstance().shutdownPjsip());
    }

    /**
     * Starts a WAV recording of the call once per call, only when RECORD_CALLS is set; inCallMode
     * is set before anything else so a failure still prevents another attempt for this call.
     */
    private void startRecording(CallInfo callInfo, CallStats callStats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + inCallMode);
        if (!inCallMode && App.getInstance().prefs.getBoolean("RECORD_CALLS", false)) {
            inCallMode = true;
            SimpleDateFormat df = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");
            Logger.d(TAG, "startRecording");
            try {
                String now = df.format(new Date());
                // The file name joins with '_' the remote display number without '*', the local
                // time as dd_MM_HH:mm:ss, the network type name or 'WiFi', and codec name and
                // clock rate or 'unknown'. Example: remote *100 on Wi-Fi with opus at 48000 gives
                // 100_<time>_WiFi_opus_48000.wav in the app's external Downloads folder.
                String displayNumber = AppUtils.toDisplayNumber(callInfo.getRemoteInfo()).replace("*", "");

                String networkTypeString = App.getInstance().isMobileConnected() ? App.getInstance().getNetworkTypeName() : "WiFi";
                String codecname = "unknown";
                if (callStats != null && !TextUtils.isEmpty(callStats.getCodecName())) {
                    codecname = callStats.getCodecName() + "_" + callStats.getCodecClockRate();
                }
                String fileName = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + "/" + displayNumber + "_" + now + "_" + networkTypeString + "_" + codecname + ".wav";
                Logger.d(TAG, "fileName=" + fileName);
                recorderId = pjsua.recorderCreate(fileName, 0, null, -1L, 0);
                Logger.d(TAG, "recId=" + recorderId);
                int recPort = pjsua.recorderGetConfPort(recorderId);
                // The recorder is fed from the call's audio conference port and from port 0, the
                // sound device slot of the PJSUA bridge, so the file holds both sides of the call.
                int audioConfPort = ((CallInfo.CallMediaInfo) callInfo.getMedia().get(0)).getStream().getAudio().getConfPort();
                Logger.d(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);
                pjsua.confConnect(audioConfPort, recPort);
                pjsua.confConnect(0, recPort);
                Logger.d(TAG, "conf connected");
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the disk IO executor for SMS events. A received message is processed and then
     * announced with its message and server id; every other SMS event is processed and announced
     * by event id, and a failed one also notifies the user. onMessage passes only BaseSMSEvent
     * instances here, which the cast relies on.
     */
    private void dispatchEvent(Object data) {
        if (data instanceof SmsReceivedEvent) {
            SmsReceivedEvent smsReceivedEvent = (SmsReceivedEvent) data;
            smsReceivedEvent.process();
            EventBus.getDefault().post(new SmsEvent(smsReceivedEvent.getMessage(), smsReceivedEvent.getServerId()));
        } else {
            BaseSMSEvent baseSMSEvent = (BaseSMSEvent) data;
            baseSMSEvent.process();
            EventBus.getDefault().post(new SmsEvent(baseSMSEvent.getEventId()));
            if (data instanceof SmsFailedEvent) {
                notifyFailedSmsMessage((SmsFailedEvent) data);
            }
        }
    }

    /**
     * Handles the history-cleared event: deletes every stored recent older than the timestamp,
     * which onMessage has already converted from seconds to milliseconds.
     */
    private static void handleCallRecordEvent(TimestampEvent event) {
        App.roomDb.getSmsDao().deleteOlderThan(event.getTimestamp());
    }

    /**
     * Stores the call from a new call-history event as one recent.
     */
    private static void handleCallEvent(CallEvent event) {
        App.roomDb.getSmsDao().insertRecent(event.getCall());
    }

    /**
     * Called on the executor from onStartCommand; adds an account only when pjsua has none, and
     * reports a failure to the settings manager.
     */
    private void addAccountIfMissing() {
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("onStartCommand");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.getInstance().settingsManagerQ.update(false, lastCallId, e.getMessage());
            }
        }
    }

    /**
     * Asks the server for SMS events. On success the response is processed on the background
     * executor: its events are posted, then pending outgoing SMS are resent. Failed responses and
     * transport errors are only logged.
     */
    private void fetchNewSms() {
        ApiRequest request = new ApiRequest("cmd_get_sms");
        request.getBody().addProperty("actionid", "ACTION_FETCH_SMS");
        request.setActionId("ACTION_FETCH_SMS");
        apiClient.createTypedRequest(request, FetchSMSEventsResponse.class).execute(new PwCommand.ResponseListener<FetchSMSEventsResponse>() {
            private void processResponse(FetchSMSEventsResponse response) {
                response.postFetchedEvents();
                sendPendingSms();
            }

            @Override
            public void onError(Throwable t) {
                String error = "";
                if (t != null && t.getMessage() != null)
                    error = t.getMessage();
                Logger.e(TAG, "Failed to fetch new SMS messages" + error);
            }

            @Override
            public void onResult(FetchSMSEventsResponse response) {
                if (response.isSuccess()) {
                    // Processing moves to the background executor because sendPendingSms reads the
                    // database.
                    App.getInstance().getExecutors().background().execute(() -> processResponse(response));
                }
            }
        });
    }

    /**
     * Fetches dashboard settings. A transport error posts DashboardDataFetched marked with code -1
     * and the message; any response is stored in App.dashboard and posted, without an isSuccess
     * check.
     */
    private void fetchDashboardData() {
        ApiRequest request = new ApiRequest("cmd_get_dashboard_data");
        request.getBody().addProperty("actionid", "dashboard_action_id");
        request.setActionId("dashboard_action_id");
        apiClient.createTypedRequest(request, DashboardResponse.class).execute(new PwCommand.ResponseListener<DashboardResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "call.enqueue onError " + t);
                PwEvents.PwResponse result = new PwEvents.DashboardDataFetched();
                result.handleErrorCode(-1);
                result.handleMessage(t.getMessage());
                eventBus.post(result);
            }

            @Override
            public void onResult(DashboardResponse response) {
                Logger.d(TAG, " call.enqueue onCompleted");
                App.getInstance().dashboard = response;
                eventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(response));
            }
        });
    }

    private static void storeExtensions(List extensions, List removedExtensions) {
        App.roomDb.getExtensionsDao().replaceAll(extensions, removedExtensions);
        App.getInstance().cacheExtensions(extensions);
    }

    /**
     * Every outcome posts EnhancedServicesUpdated, so waiting screens always get a completion
     * signal; only a successful response saves the enabled services.
     */
    private void fetchEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        ApiRequest request = new ApiRequest("cmd_get_enhanced_services");
        apiClient.createTypedRequest(request, EnhancedServicesResponse.class).execute(new PwCommand.ResponseListener<EnhancedServicesResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);
                eventBus.post(new PwEvents.EnhancedServicesUpdated());
            }

            @Override
            public void onResult(EnhancedServicesResponse response) {
                Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
                    PbxwareConfig.getInstance(App.getInstance()).setEnabledEnhancedServices(response.getEnabledServices()).save();
                    eventBus.post(new PwEvents.EnhancedServicesUpdated());
                } else {
                    eventBus.post(new PwEvents.EnhancedServicesUpdated());
                }
            }
        });
    }

    /**
     * Public entry that rebuilds the SIP accounts from current profile values; errors are printed
     * and not reported.
     */
    public void reAddAccount() {
        try {
            addAccount("reAddAccount");
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    // Stores the fetched voicemails and returns the newly inserted ones that are still unheard
    private List<Voicemail> syncVoicemails(VoicemailResponse response) {
        // Stamps the profile and every fetched voicemail with the same sync time, and markDeleted
        // receives that same time at the end. A voicemail whose sender matches a contact gets the
        // contact name: contact 'Ann', sender name 'Desk' and extension '100' give 'Ann (Desk)',
        // while a sender name equal to 'Ann' or to '100' gives just 'Ann'.
        VoicemailDao voicemailDao = App.roomDb.getRegistrationDao();
        // A copy, so the response's new-messages list keeps only the new ones.
        List<Voicemail> voicemails = new ArrayList<>(response.getNewMessages());
        voicemails.addAll(response.getOldMessages());
        long currentTimeMillis = System.currentTimeMillis();
        App.getInstance().profile.setVoicemailSyncTimestamp(currentTimeMillis);
        List<Voicemail> newVoicemails = new ArrayList<>();
        for (Voicemail voicemail : voicemails) {
            voicemail.setDeletedAt(currentTimeMillis);
            ContactInfo contact = AppUtils.getContactInfo(voicemail.getFromExtension());
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                if (!voicemail.getFromName().equals(contact.getName()) && !voicemail.getFromName().equals(voicemail.getFromExtension())) {
                    voicemail.setFromName(contact.getName() + " (" + voicemail.getFromName() + ")");
                } else {
                    voicemail.setFromName(contact.getName());
                }
            }
            // A negative id from insert is treated as an existing row, which is refreshed in place
            // instead: old-folder rows with their file name, other rows without it. Only rows
            // newly inserted in folder 0 are returned, with their new id set.
            long id = voicemailDao.insert(voicemail);
            if (id < 0L) {
                if (voicemail.getFolder() == 1) {
                    voicemailDao.insertVoicemail(voicemail.getFromExtension(), voicemail.getTimestamp(), voicemail.getFolder(),
                            voicemail.getFileName(), currentTimeMillis, voicemail.getFromName());
                    continue;
                }
                voicemailDao.insertRaw(voicemail.getFromExtension(), voicemail.getTimestamp(), voicemail.getFolder(),
                        currentTimeMillis, voicemail.getFromName());
                continue;
            }
            if (voicemail.getFolder() == 0) {
                voicemail.setId(id);
                newVoicemails.add(voicemail);
            }
        }
        voicemailDao.markDeleted(currentTimeMillis);
        return newVoicemails;
    }

    /**
     * Starts pjsua again and re-adds the account unless SIP over mobile is off while on mobile
     * data; errors are printed only.
     */
    private void restartPjsua() {
        try {
            startPjsua();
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
     * Shuts PJSIP down and starts it again through App, takes the new pjsua object, then finishes
     * on executor2 with restartPjsua.
     */
    private void prepareSipRestart() {
        App.getInstance().shutdownPjsip();
        App.getInstance().startPjsip();
        pjsua = App.getInstance().getPjsua();
        executor2.execute(() -> restartPjsua());
    }

    /**
     * First step of a restart: destroy the current instance, then schedule prepareSipRestart. The
     * full chain is restartPjsua(force) on executor, restartSip, prepareSipRestart on the
     * scheduled executor, and restartPjsua on executor2.
     */
    private void restartSip() {
        pjsua.destroy2(0);
        App.getInstance().getExecutors().scheduled().execute(() -> prepareSipRestart());
    }

    /**
     * Decides what a registration retry needs. SIP over mobile off while on mobile: the status is
     * set to disabled and all accounts removed. No account: one is added. Otherwise the
     * registration is marked done only when account 0 reports online with code 200, and any other
     * state is left unchanged.
     */
    private void retryRegisterIfNeeded(boolean sipOverMobile) {
        try {
            if (!sipOverMobile && App.getInstance().isMobileConnected()) {
                Logger.w(TAG, "Not adding account, SIP over mobile is disabled");
                App.getInstance().settingsManagerQ.update(false, 0, getString(com.snetconnect.mobile6.R.string.sip_disabled_on_mobile));
                accountManager.deleteAllAccounts();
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
            if (accountInfo.isOnlineStatus() && accountInfo.getStatusCode() == 200) {
                App.get().sipRegistration.setRegistered(); // the state that connect() reset
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes registerConnectivityChangeReceiver.
     */
    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Downloads one voicemail file. A success is decoded and written on the executor, into
     * voicemail/new when the response folder is 'new' and voicemail/old otherwise, after which
     * VoicemailFile is posted with the file name. Failures of either kind are posted as
     * LoginFailed with the message.
     */
    private void fetchVoicemailFile(PwEvents.FetchVoicemailFile file) {
        Logger.d(TAG, "fetchVoicemailFile " + file);
        ApiRequest request = new ApiRequest("cmd_vm_get_file");
        request.getBody().addProperty("file", file.getFileName());
        request.getBody().addProperty("folder", file.getFolder());
        apiClient.createTypedRequest(request, VoicemailFileResponse.class).execute(new PwCommand.ResponseListener<VoicemailFileResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError " + t);
                PwEvents.LoginFailed result = new PwEvents.LoginFailed(t.getMessage());
                eventBus.post(result);
            }

            @Override
            public void onResult(VoicemailFileResponse response) {
                Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            decodeAndSaveVoicemail(response.getData(), response.getFileName(), response.getFolder().equals("new"));
                            eventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                        }
                    });

                } else {
                    PwEvents.LoginFailed result = new PwEvents.LoginFailed(response.getErrorMessage());
                    eventBus.post(result);
                }
            }
        });
    }

    /**
     * Runs RecentCallMigrator over the recents DAO to update stored names; runInBackground queues
     * it on the executor.
     */
    private static void refreshAppData() {
        new RecentCallMigrator()
                .migrateRecentNames(App.getInstance().getRoomDb().getSmsDao());
    }

    /**
     * Returns the first item with id 8, the id the chat entry is created with in handleActions, or
     * null.
     */
    private NavItem findEightTypeItem(List<NavItem> extensions) {
        for (NavItem extension : extensions) {
            if (extension.id == 8) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Returns the first item with id 11, the id addMeetingNavItem creates, or null.
     */
    private NavItem findElevenTypeItem(List<NavItem> extensions) {
        for (NavItem extension : extensions) {
            if (extension.id == 11) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Marks SMS pending for more than 10 minutes as failed, on the background executor.
     */
    private void refreshInBackground() {
        App.getInstance().getExecutors().background().execute(() -> markExpiredFailedSmsMessages(10));
    }

    /**
     * Returns the first item with id 10, the id addSmsNavItem creates, or null.
     */
    private NavItem findTenTypeItem(List<NavItem> extensions) {
        for (NavItem extension : extensions) {
            if (extension.id == 10) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Activates chatSyncInProgressState when App provides it; startChatSync calls this before
     * syncing.
     */
    private void enableService() {
        if (App.getInstance().chatSyncInProgressState != null) {
            App.getInstance().chatSyncInProgressState.setActive(true);
        }
    }

    /**
     * Clears chatSyncInProgressState; called on sync errors, when the network is lost and after
     * destruction.
     */
    private void disableService() {
        if (App.getInstance().chatSyncInProgressState != null) {
            App.getInstance().chatSyncInProgressState.setActive(false);
        }
    }

    /**
     * Updates recents whose number matches a loaded extension: the first pass sets type 0, the
     * avatar and a one-element email list as JSON, the second pass reads all recents again and
     * sets the email list once more. Recents without a matching extension are left alone.
     */
    private void refreshRecentCallAvatars() {
        List<Recent> recentCalls = App.roomDb.getSmsDao().getAllRecents();

        Logger.d(TAG, "Updating recent calls without avatar after extensions are loaded" + recentCalls);
        for (Recent recent : recentCalls) {
            Extension extension = App.getInstance().extensionsByNumber.get(recent.getNumber());
            if (extension != null) {
                recent.setType(0);
                recent.setAvatar(extension.getAvatar());
                List<String> emails = new ArrayList<>();
                emails.add(extension.getEmail());
                recent.setEmailsJson(App.getInstance().gson.toJson(emails));
                App.roomDb.getSmsDao().update(recent);
            }
        }
        for (Recent recent : App.roomDb.getSmsDao().getAllRecents()) {
            Extension extension = App.getInstance().extensionsByNumber.get(recent.getNumber());
            if (extension != null) {
                List<String> emails = new ArrayList<>();
                emails.add(extension.getEmail());
                recent.setEmailsJson(App.getInstance().gson.toJson(emails));
                App.roomDb.getSmsDao().update(recent);
            }
        }
    }

    /**
     * Builds one SIP account from the given id, registrar and outbound proxy URIs. Registration
     * expires after 60 seconds, is refreshed 30 seconds before expiry and retried every 10 seconds
     * after a failure, with a 90-second keep-alive. Each build creates a new random instance id
     * and a contact parameter with the current time in seconds.
     */
    private Account buildAccount(String id, String registrar, String outGoing) {

        Account account = new Account();

        // With SIP over TLS the account also sets SRTP use 2 and secure signaling 0.
        if (App.getInstance().profile.isSipTls()) {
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
        // Credentials are rebuilt from the profile each time, so a new account always uses the
        // current secret.
        account.setCredentials(getCredentials());
        account.setKeepAliveInterval(90);
        account.setRegTimeout(60);
        account.setRegDelayBeforeRefresh(30);
        account.setRegRetryInterval(10);

        account.setUseRfc5626(true);
        account.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        account.setRfc5626RegId("1");
        account.setContactUseSrcPort(false);

        return account;
    }

    /**
     * Activates chatSyncTimedOutState when App provides it; sync transport errors call this.
     */
    private void enableSecondaryService() {
        if (App.getInstance().chatSyncTimedOutState != null) {
            App.getInstance().chatSyncTimedOutState.setActive(true);

        }
    }

    /**
     * Asks the server to call the user back: from_number is the profile's phone number, formatted
     * with the country code and PBX prefix when AUTO_NUMBER_FORMATTING is on, and number is the
     * destination. Only failures post a CallbackResponseEvent; a successful response posts nothing
     * here.
     */
    private void requestCallback(String number) {
        Logger.d(TAG, "Analytics: call_callback_init");
        App.getInstance().pjsipManager.getAnalyticsTracker().callCallbackInit();
        ApiRequest request = new ApiRequest("call");
        request.getBody().addProperty("action", "call");
        request.getBody().addProperty("actionid", "ACTION_CALLBACK");
        request.setActionId("ACTION_CALLBACK");
        String callbackNumber = App.getInstance().profile.getPhoneNumber();
        String fromNumber = App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)
                ? PhoneNumberUtils2.format(callbackNumber, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getPbxCountryPrefix())
                : callbackNumber;
        request.getBody().addProperty("from_number", fromNumber);
        request.getBody().addProperty("number", number);
        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onError " + t);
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

    /**
     * Always reports failure, with the message and the server code, or -1 for a transport error.
     */
    private void postCallbackResult(String message, int errorCode) {
        CallbackResponseEvent event = new CallbackResponseEvent(false, message, errorCode);
        eventBus.post(event);
    }
    private boolean destroyed = false;
    private ConnectListener connectListener = new ConnectListener();

    /**
     * Applies an extensions response. Checksum result 1 ends processing with nothing changed.
     * Otherwise the new checksum is stored, department names collected, the user's own entry
     * checked, the number lookup rebuilt and archived users checked, and the lists are stored and
     * recents updated on the executor. The user is logged out and processing stops when their own
     * entry carries a different extension or appears among the archived entries.
     */
    private void processExtensionsResponse(ExtensionsResponse response) {
        if (response.getChecksumResult() == 1) {
            Logger.debug(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            return;
        }

        // Stored only when non-empty, and sent back by fetchExtensions on the next request.
        String checksum = response.getChecksum();
        if (checksum != null && !checksum.equals("")) {
            if (App.getInstance().profile != null) {
                App.getInstance().profile.setExtensionsPwChecksum(checksum).save();
            }
        }

        List<Extension> extensions = response.getExtensions();
        List<Extension> archivedExtensions = response.getArchived();

        if (extensions == null && archivedExtensions == null) {
            Logger.info(TAG, "processExtensionsResponse: Extensions and archived extensions list is null");
            return;
        } else {
            Logger.info(TAG, "processExtensionsResponse, extensions count: " + extensions.size());
        }

        // 'All' is always present; an extension without departments is given 'Uncategorized', and
        // blank or repeated names are skipped.
        Set<String> departments = new HashSet<>();
        departments.add("All");

        Iterator iterator = extensions.iterator();
        String myUserId = App.getInstance().profile.getUserId();

        while (iterator.hasNext()) {
            Extension extension = (Extension) iterator.next();
            // For other users whose extension and avatar pair the contacts cache already contains,
            // removeParticipant is called on the group chat icons before the cache entry is
            // written.
            if (!extension.getUserId().equals(myUserId) && App.getInstance().contactsCache.contains(extension.getExtension(), extension.getAvatar()))
                GroupChatIconUtils.INSTANCE.removeParticipant(App.getInstance().roomDb.getPresenceDao(), extension.getUserId());

            App.getInstance().contactsCache.put(extension.getExtension(), extension.getAvatar());
            if (extension.getDepartments().isEmpty())
                extension.getDepartments().add("Uncategorized");
            for (String department : extension.getDepartments()) {
                if (department != null && !department.trim().isEmpty() && !departments.contains(department))
                    departments.add(department);
            }
            // For the signed-in user the profile name, user id and department text are refreshed;
            // a changed avatar also drops cached group icons containing the user.
            if (extension.getUserId().equals(App.getInstance().profile.getUserId())) {
                if (!App.getInstance().profile.getExtension().equals(extension.getExtension())) {
                    App.getInstance().logOut(null);
                    return;
                }
                String avatar = extension.getAvatar();
                String name = extension.getName();
                String userId = extension.getUserId();
                App.getInstance().profile.setName(name).setUserId(userId).setDepartments(extension.getDepartmentsText()).save();
                if (!TextUtils.isEmpty(avatar)) {
                    if (!App.getInstance().profile.getAvatarFileName().equals(avatar))
                        GroupChatIconUtils.INSTANCE.removeParticipant(App.getInstance().roomDb.getPresenceDao(), extension.getUserId());

                    App.getInstance().profile.setAvatarFileName(avatar).save();
                }
                Logger.info(TAG, "my name: " + name);
                Logger.info(TAG, "my avatar: " + avatar);
                Logger.info(TAG, "my userId: " + userId);

            }
        }

        // Rebuilt from scratch so extensions removed on the server disappear from the lookup.
        App.getInstance().extensionsByNumber.clear();
        for (final Extension extension : extensions) {
            App.getInstance().extensionsByNumber.put(extension.getExtension(), extension);

        }

        if (archivedExtensions != null) {
            for (final Extension archivedExtension : archivedExtensions) {
                archivedExtension.setArchived(true);
                if (App.getInstance().profile.getUserId() != null && archivedExtension.getUserId().equals(App.getInstance().profile.getUserId())) {
                    App.getInstance().logOut(null);
                    return;
                }
            }
        }

        // Saved under the key 'deparments'; readers of the set must use the same spelling.
        prefs.edit().putStringSet("deparments", departments).apply();

        // Both tasks go to the two-thread executor and may run in parallel, so recents can be
        // updated before the database replace finishes; refreshRecentCallAvatars reads
        // extensionsByNumber, which is already rebuilt above.
        executor.execute(() -> storeExtensions(extensions, archivedExtensions));
        executor.execute(() -> refreshRecentCallAvatars());
    }

    /**
     * Removes the meeting entry from the primary list, or else from the secondary list, saves the
     * navigation settings as JSON under NAV_SETTINGS and posts MeetingEnabled; nothing is saved or
     * posted when neither list has it.
     */
    private void removeMeetingNavItem() {
        NavItem removeItem = findElevenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (removeItem != null) {
            App.getInstance().navSettings.getPrimaryItems().remove(removeItem);
            String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
            App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
            EventBus.getDefault().post(new PwEvents.MeetingEnabled());
        } else {
            removeItem = findElevenTypeItem(App.getInstance().navSettings.getSecondaryItems());
            if (removeItem != null) {
                App.getInstance().navSettings.getSecondaryItems().remove(removeItem);
                String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
                App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
                EventBus.getDefault().post(new PwEvents.MeetingEnabled());
            }
        }
    }

    /**
     * Adds the meeting entry only if neither list has it: to the primary list while it holds fewer
     * than 5 items, otherwise to the secondary list. Example: 4 primary items make it the fifth
     * primary item; 5 send it to the secondary list. The settings are saved and MeetingEnabled
     * posted.
     */
    private void addMeetingNavItem() {
        NavItem checkItem = findElevenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (checkItem != null) return;
        checkItem = findElevenTypeItem(App.getInstance().navSettings.getSecondaryItems());
        if (checkItem != null) return;
        checkItem = new NavItem(11, "ic_meeting");
        if (App.getInstance().navSettings.getPrimaryItems().size() < 5) {
            App.getInstance().navSettings.getPrimaryItems().add(checkItem);
        } else {
            App.getInstance().navSettings.getSecondaryItems().add(checkItem);
        }
        String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
        App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
        EventBus.getDefault().post(new PwEvents.MeetingEnabled());
    }

    /**
     * Same as removeMeetingNavItem for the SMS entry, posting SmsEnabled.
     */
    private void removeSmsNavItem() {
        NavItem removeItem = findTenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (removeItem != null) {
            App.getInstance().navSettings.getPrimaryItems().remove(removeItem);
            String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
            App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
            EventBus.getDefault().post(new PwEvents.SmsEnabled());
        } else {
            removeItem = findTenTypeItem(App.getInstance().navSettings.getSecondaryItems());
            if (removeItem != null) {
                App.getInstance().navSettings.getSecondaryItems().remove(removeItem);
                String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
                App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
                EventBus.getDefault().post(new PwEvents.SmsEnabled());
            }
        }
    }

    /**
     * Same placement rule as addMeetingNavItem for the SMS entry, posting SmsEnabled.
     */
    private void addSmsNavItem() {
        NavItem checkItem = findTenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (checkItem != null) return;
        checkItem = findTenTypeItem(App.getInstance().navSettings.getSecondaryItems());
        if (checkItem != null) return;
        checkItem = new NavItem(10, "sht_ic_sms");
        if (App.getInstance().navSettings.getPrimaryItems().size() < 5) {
            App.getInstance().navSettings.getPrimaryItems().add(checkItem);
        } else {
            App.getInstance().navSettings.getSecondaryItems().add(checkItem);
        }
        String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
        App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
        EventBus.getDefault().post(new PwEvents.SmsEnabled());
    }

    // Utils Functions
    private int getNetworkType() {
        // Returns the ConnectivityManager type of the active network, or -1 when there is none;
        // relies on connectivityManager being set in onCreate.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int networkType = -1;
        if (networkInfo != null) {
            networkType = networkInfo.getType();
        }
        return networkType;
    }

    // Digest credentials for the SIP account, valid for any realm
    private Credentials getCredentials() {
        // The user name is the profile's tenant-and-extension value and the secret is the profile
        // secret; built fresh for each account.
        Credentials credentials = new Credentials();
        credentials.setUsername(App.getInstance().profile.getTenantAndExtension());
        credentials.setData(App.getInstance().profile.getSecret());
        credentials.setRealm("*");
        credentials.setScheme("digest");
        return credentials;
    }

    /**
     * A second receiver for the same connectivity broadcast: this one drives the SIP accounts,
     * while the one from registerNetworkReceiver drives the PW connection.
     */
    private void registerConnectivityChangeReceiver() {
        Logger.info(TAG, "registerConnectivityChangeReceiver");
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter iF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, iF);
    }

    /**
     * Maps each server event name to the class PwConnection should build, which onMessage then
     * dispatches on. Several names share one class and are told apart by the event's name field:
     * connected and finished both become CallStateEvent, and the conference join, talking, mute
     * and leave events all become ConferenceParticipantEvent.
     */
    private void registerEvents() {
        apiClient.registerEventClass("event_call_started", CallRecordEvent.class);
        apiClient.registerEventClass("event_call_connected", CallStateEvent.class);
        apiClient.registerEventClass("event_call_finished", CallStateEvent.class);

        apiClient.registerEventClass("chat_event_session_created", SessionCreatedEvent.class);
        apiClient.registerEventClass("chat_event_remote_session_created", SessionCreatedEvent.class);
        apiClient.registerEventClass("chat_event_msg", MessageReceivedEvent.class);
        apiClient.registerEventClass("event_call_updated", CallUpdatedEvent.class);
        apiClient.registerEventClass("chat_event_msg_sent", ChatSentEvent.class);
        apiClient.registerEventClass("chat_event_delivered", ChatDeliveredEvent.class);
        apiClient.registerEventClass("chat_event_list_delivered", ChatListDeliveredEvent.class);
        apiClient.registerEventClass("chat_event_seen", ChatSeenEvent.class);
        apiClient.registerEventClass("chat_event_typing", TypingEvent.class);
        apiClient.registerEventClass("chat_event_carbon_copy", com.zenvavan.glocomgo.pw.events.CarbonCopyEvent.class);
        apiClient.registerEventClass("chat_event_carbon_seen", CarbonSeenEvent.class);
        apiClient.registerEventClass("chat_event_group_created", GroupCreatedEvent.class);
        apiClient.registerEventClass("chat_event_group_renamed", GroupRenamedEvent.class);
        apiClient.registerEventClass("chat_event_sessions_deleted", SessionsListEvent.class);
        apiClient.registerEventClass("chat_event_participant_left", ParticipantLeftEvent.class);
        apiClient.registerEventClass("chat_event_participants_joined", ParticipantJoinedEvent.class);
        apiClient.registerEventClass("chat_event_added", ParticipantAddedEvent.class);
        apiClient.registerEventClass("chat_event_session_muted", SessionMutedEvent.class);
        apiClient.registerEventClass("chat_event_session_pinned", SessionTimestampEvent.class);
        apiClient.registerEventClass("chat_event_session_unpinned", SessionRefEvent.class);
        apiClient.registerEventClass("chat_event_message_pinned", MessagePinnedEvent.class);
        apiClient.registerEventClass("chat_event_message_unpinned", MessageUnpinnedEvent.class);
        apiClient.registerEventClass("chat_event_pinned_message_removed", SessionIdEvent.class);
        apiClient.registerEventClass("chat_event_participant_kicked", ParticipantKickedEvent.class);
        apiClient.registerEventClass("chat_event_connection_state", ConnectionStateEvent.class);
        apiClient.registerEventClass("chat_event_session_unread", SessionUnreadEvent.class);
        apiClient.registerEventClass("chat_event_msgs_deleted", MessageIdsEvent.class);

        apiClient.registerEventClass("event_sms_received", SmsReceivedEvent.class);
        apiClient.registerEventClass("event_sms_sent", SmsSentEvent.class);
        apiClient.registerEventClass("event_sms_delivered", SmsDeliveredEvent.class);
        apiClient.registerEventClass("event_sms_failed", SmsFailedEvent.class);
        apiClient.registerEventClass("event_presence_changed", ExtensionPresenceEvent.class);
        apiClient.registerEventClass("event_mobile_phones_changed", MobilePhonesChangedEvent.class);

        apiClient.registerEventClass("event_conf_started", ConferenceEvent.class);
        apiClient.registerEventClass("event_conf_finished", UidEvent.class);
        apiClient.registerEventClass("event_conf_join", ConferenceParticipantEvent.class);
        apiClient.registerEventClass("event_conf_talking", ConferenceParticipantEvent.class);
        apiClient.registerEventClass("event_conf_mute", ConferenceParticipantEvent.class);
        apiClient.registerEventClass("event_conf_leave", ConferenceParticipantEvent.class);

        apiClient.registerEventClass("event_async_req_status", AsyncRequestStatus.class);
        apiClient.registerEventClass("event_voicemail_message_waiting", VmWaitingEvent.class);
        apiClient.registerEventClass("event_block_callerid", ExtensionStateEvent.class);
        apiClient.registerEventClass("event_call_forwarding", ExtensionStatusEvent.class);
        apiClient.registerEventClass("event_dnd", DoNotDisturbEvent.class);
        apiClient.registerEventClass("event_avatar_changed", AvatarChangeEvent.class);
        apiClient.registerEventClass("reload", PbxReloadEvent.class);
        apiClient.registerEventClass("event_call_record_status", CallRecordingStatusEvent.class);
        apiClient.registerEventClass("event_new_call_history_item", com.zenvavan.glocomgo.pw.events.CallEvent.class);
        apiClient.registerEventClass("event_call_history_cleared", TimestampEvent.class);
        apiClient.registerEventClass("event_missed_calls_count", MessageCountEvent.class);
        apiClient.registerEventClass("chat_event_admin_assigned", AdminAssignedEvent.class);
        apiClient.registerEventClass("chat_event_feature_updated", FeatureUpdatedEvent.class);
    }

    /**
     * Finds the first line containing the search text and returns what follows its first colon,
     * trimmed. Example: 'X-Id: abc' gives 'abc'; with 'X-Id: a:b' only 'a' is returned. The match
     * is case-sensitive, and a header that is not found gives ''.
     */
    private String extractValue(String response, String search) {
        String[] lines = response.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains(search)) {
                return line.split(":")[1].trim();
            }
        }

        return "";
    }

    /**
     * Looks up SRV records for _sips over TCP with TLS, otherwise _sip over TCP, through the data
     * cache; addNormalAccount falls back to direct registration when the list is empty.
     */
    private List<SRVRecord> getSipServers(boolean sips, String domain) {
        String service = "_sip";
        if (sips) {
            service = "_sips";
        }
        return App.getInstance().pjsipManager.getDataCache().resolveSrv(service, "_tcp", domain);
    }

    /**
     * Requests the voicemail list; only a response that has messages is handed to
     * handleVoicemailList, and errors are only logged.
     */
    private void getVoicemailList() {
        Logger.info(TAG, "getVoicemailList");
        ApiRequest request = new ApiRequest("cmd_vm_list");
        apiClient.createTypedRequest(request, VoicemailResponse.class).execute(new PwCommand.ResponseListener<VoicemailResponse>() {
            @Override
            public void onError(Throwable t) {
                Logger.info(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onError " + t);
            }

            @Override
            public void onResult(VoicemailResponse data) {
                Logger.info(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onCompleted: " + data);
                if (data.hasMessages()) {
                    handleVoicemailList(data);
                }
            }
        });
    }

    /**
     * Posts a recording state event for each call so screens reflect the server state.
     */
    private void updateCalls(List<Call> calls) {
        for (Call call : calls) {
            sendRecordingStateEvent(call);
        }
    }

    /**
     * Merges server conferences into the contacts store. Type 1 conferences get the dynamic
     * conference display name and are added by uid or have their name updated; other conferences
     * are matched by number and, when known locally, get the server uid and name. Unknown
     * conferences of other types are not added.
     */
    private void updateConferences(CopyOnWriteArrayList<Conference> conferences) {
        for (Conference conference : conferences) {
            if (conference.getType() == 1) {
                Logger.info(TAG, "dynamic conf: " + conference);
                conference.setDisplayName(getString(R.string.dynamic_conference));
                Conference localCopy = App.getInstance().contactsStore.getConferenceById(conference.getUid());
                if (localCopy == null) {
                    App.getInstance().contactsStore.addConference(conference);
                } else {
                    localCopy.setName(conference.getName());
                }
            } else {
                Conference localCopy = App.getInstance().contactsStore.getConferenceByNumber(conference.getNumber());
                Logger.info(TAG, "static conf: " + localCopy);
                if (localCopy != null) {
                    localCopy.setUid(conference.getUid());
                    localCopy.setName(conference.getName());
                }
            }
        }
    }

    /**
     * Puts back the ringer mode that disableRinger saved.
     */
    private void restoreRinger() {
        Logger.info(TAG, "restoreRinger");
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        aManager.setRingerMode(savedRingerMode);
    }

    /**
     * Replaces the SIP accounts: all existing ones are removed first so only the accounts for the
     * current mode remain. The profile's connection type picks legacy, SRV-based or direct
     * registration, and codec priorities are applied afterwards; a type outside the three cases
     * adds no account but still updates codecs.
     */
    private void addAccount(String from) throws PjSipException {
        Logger.info(TAG, "addAccount from=" + from);

        accountManager.deleteAllAccounts();
        if (pjsua.accountGetCount() != 0) {
            pjsua.accountDelete(0);
        }
        Logger.info(TAG, "All accounts deleted");

        switch (App.getInstance().profile.getSipConnectionType()) {
            case LEGACY:
                addLegacyAccount();
                break;
            case NORMAL:
                addNormalAccount();
                break;
            case NORMAL_SKIP_SRV:
                addNormalSkipSrvAccount();
                break;
        }

        updateCodecPriorities();
    }

	/**
	 * Handles a batch of action responses from onMessages. Each object is dispatched on its action
	 * string, and objects without one are skipped. Some are parsed inline, while voicemail and
	 * extension responses are parsed on the executor. After the loop the chat sync, SMS fetch,
	 * InitDone event, presence fetch and periodic contact sync run for every batch.
	 */
	private void handleActions(List<JsonObject> responses) {
		final Gson gson = App.getInstance().gson;

		for (JsonObject response : responses) {
			if (!response.has("action")) { // Nothing to parse next
				continue;
			}

			switch (response.get("action").getAsString()) {
				case "cmd_calls":
					// Active calls replace the stored ones: the contacts store's active calls are
					// cleared, then calls, conferences and recording states are applied.
					final CallsResponse callsResponse = gson.fromJson(response, CallsResponse.class);

					Logger.debug(TAG, "ACTION_CALLS response: " + response);

					App.getInstance().contactsStore.clearActiveCalls();
					App.getInstance().presenceStore.setCalls(callsResponse.getCalls());
					updateConferences(callsResponse.getConferences());
					updateCalls(callsResponse.getCalls());
					break;

				case "cmd_vm_list":
					executor.execute(new Runnable() {
						@Override
						public void run() {
							final VoicemailResponse voicemailResponse = gson.fromJson(response, VoicemailResponse.class);

							handleVoicemailList(voicemailResponse);
						}
					});

					break;

				case "cmd_pbxware_config":
					final PbxwareConfig config = gson.fromJson(response, PbxwareConfig.class);
					config.loadOptions();
					PbxwareConfig.getInstance(App.getInstance()).setAdditionalConfig(config.getAdditionalConfig());

					// The proxy defaults to the proxy option and the SIP port to 5060; a SIP
					// config block, when present, replaces the server and supplies TCP and TLS
					// ports, which stay -1 otherwise. The connection type depends on whether an
					// SRV domain is set and whether the cache holds a secure or plain SRV record
					// for it.
					String serverAddress = config.getOptionValue("glocom_sip_proxy");
					String srvDomain = config.getSipConfig() != null ? config.getSipConfig().getSrvDomain() : null;
					boolean hasSrvRecord = !TextUtils.isEmpty(srvDomain) && (App.getInstance().pjsipManager.getDataCache().hasSecureSrvRecord(srvDomain)
							|| App.getInstance().pjsipManager.getDataCache().hasSrvRecord(srvDomain));
					ServerSyncMode newSipConnectionType = ServerSyncMode.ServerSyncModeFactory.fromFlags(TextUtils.isEmpty(srvDomain), hasSrvRecord);
					PbxwareConfig.SipConfig sipConfig = config.getSipConfig();
					boolean sipConfigChanged = false;
					int sipPort = 5060;
					int tcpPort = -1;
					int tlsPort = -1;

					if (sipConfig == null) {
						String sipPortValue = config.getOptionValue("sip_port");

						// A sip_port value that fails to parse is logged and 5060 is kept.
						if (sipPortValue != "") {
							try {
								sipPort = Integer.parseInt(sipPortValue);
							} catch (NumberFormatException e) {
								Logger.warn(TAG, "handleInitResponses: failed to parse SIP port:" + sipPortValue);
							}
						}

					} else {
						serverAddress = sipConfig.getServer();
						tcpPort = sipConfig.getTcpPort();
						tlsPort = sipConfig.getTlsPort();
					}
					// With TLS the expected port is one above the SIP port, so 5060 becomes 5061.
					// Any difference from the stored port, TCP port, TLS port or connection type
					// marks the SIP config as changed.
					int serverPort = App.getInstance().profile.isSipTls() ? sipPort + 1 : sipPort;

					if (App.getInstance().profile.getEffectiveSipPort() != serverPort
							|| App.getInstance().profile.getTcpPort() != tcpPort
							|| App.getInstance().profile.getTlsPort() != tlsPort
							|| App.getInstance().profile.getSipConnectionType() != newSipConnectionType) {
						Logger.debug(TAG, "CUSTOM SIP PORT, retry register: " + App.getInstance().profile.getEffectiveSipPort() + " == " + sipPort
								+ "     " + App.getInstance().profile.getTcpPort() + " == " + tcpPort + "     " + App.getInstance().profile.getTlsPort() + " == " + tlsPort
								+ "sip connection type = " + newSipConnectionType);
						sipConfigChanged = true;
					}

					String voicemailAccessNumber = config.getOptionValue("cmd_voicemail");
					String vmTransferNumber = config.getOptionValue("cmd_vm_transfer");
					String agentMonitoringNumber = config.getOptionValue("cmd_monitoring");
					String cidListNumber = config.getOptionValue("cmd_cidlist");
					String musicOnHoldNumber = config.getOptionValue("cmd_music_on_hold");
					String disableChatSettings = config.getOptionValue("glocom_disable_chat");
					// Chat is disabled when the comma-separated disable-chat option contains '9'
					// as a whole item: '3,9' disables it, '19' does not.
					String[] disabledServices = disableChatSettings.split(",");
					boolean isChatDisabled = false;

					for (String item : disabledServices) {
						if (item.equals("9")) {
							isChatDisabled = true;
						}
					}

					// The chat entry is removed from whichever list holds it, or added back to the
					// primary list while it has fewer than 5 items and to the secondary list
					// otherwise. ChatDisabled is posted whenever the settings change, in either
					// direction.
					if (isChatDisabled) {
						NavItem toRemove = findEightTypeItem(App.getInstance().navSettings.getPrimaryItems());

						if (toRemove != null) {
							App.getInstance().navSettings.getPrimaryItems().remove(toRemove);
							App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
							EventBus.getDefault().post(new PwEvents.ChatDisabled());
						} else {
							NavItem toRemoveMore = findEightTypeItem(App.getInstance().navSettings.getSecondaryItems());

							if (toRemoveMore != null) {
								App.getInstance().navSettings.getSecondaryItems().remove(toRemoveMore);
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							}
						}
					} else {
						if (findEightTypeItem(App.getInstance().navSettings.getPrimaryItems()) == null
								&& findEightTypeItem(App.getInstance().navSettings.getSecondaryItems()) == null) {
							if (App.getInstance().navSettings.getPrimaryItems().size() < 5) {
								App.getInstance().navSettings.getPrimaryItems().add(new NavItem(8, "sht_ic_chat"));
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							} else {
								App.getInstance().navSettings.getSecondaryItems().add(new NavItem(8, "sht_ic_chat"));
								App.getInstance().prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();
								EventBus.getDefault().post(new PwEvents.ChatDisabled());
							}
						}
					}

					// Empty feature codes fall back to 123, 125, 199, 65 and 388, and all are
					// stored with a leading '*', e.g. '*123'.
					voicemailAccessNumber = voicemailAccessNumber.isEmpty() ? "123" : voicemailAccessNumber;
					vmTransferNumber = vmTransferNumber.isEmpty() ? "125" : vmTransferNumber;
					agentMonitoringNumber = agentMonitoringNumber.isEmpty() ? "199" : agentMonitoringNumber;
					cidListNumber = cidListNumber.isEmpty() ? "65" : cidListNumber;
					musicOnHoldNumber = musicOnHoldNumber.isEmpty() ? "388" : musicOnHoldNumber;

					String uploadLimitSetting = config.getOptionValue("glocom_upload_limit");
					int uploadLimit = 0;

					// The upload limit falls back to 50 when missing, unparsable, zero or
					// negative: '200' gives 200, '0' or 'abc' gives 50.
					if (uploadLimitSetting != "") {
						try {
							uploadLimit = Integer.parseInt(uploadLimitSetting);
						} catch (NumberFormatException e) {
							uploadLimit = 0;
						}
					}

					if (uploadLimit <= 0) {
						uploadLimit = 50;
					}

					// The profile is saved before any re-registration so the new accounts are
					// built from these values.
					App.getInstance().profile
							.setCmdMusicOnHold("*" + musicOnHoldNumber)
							.setCmdVoicemail("*" + voicemailAccessNumber)
							.setCmdVmTransfer("*" + vmTransferNumber)
							.setCmdCidList("*" + cidListNumber)
							.setCmdMonitoring("*" + agentMonitoringNumber)
							.setInternational(config.getOptionValue("international"))
							.setSipTls(config.getOptionValue("glocom_sip_tls").equals("1"))
							.setSipProxy(serverAddress)
							.setSipPort(sipPort)
							.setPbxCountryPrefix(config.getCountryPrefix())
							.setTcpPort(tcpPort)
							.setTlsPort(tlsPort)
							.setFssMaxFilesize(uploadLimit)
							.setDisableChat(isChatDisabled)
							.setSipConnectionType(newSipConnectionType)
							.save();

					// Accounts are rebuilt only when the SIP settings changed and SIP is allowed
					// on the current network.
					if (sipConfigChanged) {
						Boolean connectOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);

						if (!connectOverMobile && App.getInstance().isMobileConnected()) {
							Logger.warn(TAG, "Sip over mobile disabled");
						} else {
							reAddAccount();
						}
					}

					break;

				case "cmd_get_sms_permissions":
					final SmsResponse s = gson.fromJson(response, SmsResponse.class);

					if (s.isSuccess()) {
						Logger.debug(TAG, "SmsResponse successful: " + s);
						// Permission value 2 enables SMS; the flag and SMS number are stored and
						// the SMS entry added or removed to match.
						boolean smsEnabled = (s.getPermission() == 2);
						App.getInstance().profile.setCmdGetSmsPermissions(smsEnabled);
						App.getInstance().profile.setFiledSmsNumber(s.getSmsNumber());
						if (smsEnabled) {
							addSmsNavItem();
						} else {
							removeSmsNavItem();
						}
					}
					break;

				case "cmd_get_mobile_phones":
					final MobilePhonesResponse mobilePhonesResponse = gson.fromJson(response, MobilePhonesResponse.class);
					handleMobilePhones(mobilePhonesResponse);
					break;

				// Extensions are parsed and applied on the executor, off the thread delivering the
				// batch.
				case "extensions":
					executor.execute(new Runnable() {
						@Override
						public void run() {
							final ExtensionsResponse extensionsResponse = gson.fromJson(response, ExtensionsResponse.class);

							processExtensionsResponse(extensionsResponse);
						}
					});

					break;

				case "sys_info":
					// Stores the API version and licence, sends the rate-limited usage report and
					// fetches branding for the licence.
					sysInfo = gson.fromJson(response, SysInfo.class);
					App.getInstance().profile.setProxyApiVersion(String.valueOf(sysInfo.getApiVersion())).setLicense(sysInfo.getLicense()).save();
					sendUsageReport();
					FetchBrandingInfoAction action = new FetchBrandingInfoAction(sysInfo.getLicense());
					action.fetchBrandingInfo();
					break;
				case "cmd_get_dashboard_data":
					Logger.debug(TAG, "ACTION_DASHBOARD: " + response);
					App.getInstance().dashboard = gson.fromJson(response, DashboardResponse.class);
					eventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(App.getInstance().dashboard));
					break;

				case "cmd_sys_features":
					sysFeatures = gson.fromJson(response, SysFeaturesResponse.class);
					// Feature strings become profile flags by membership: E.164 contacts, device
					// switch, call history sync and MMS.
					boolean allowE164Contacts = sysFeatures.getFeatures().contains("MN_ALLOW_E164");
					boolean deviceSwitch = sysFeatures.getFeatures().contains("GLOCOM_DEVICE_SWITCH");
					boolean callHistorySync = sysFeatures.getFeatures().contains("PWP_CALL_HISTORY_SYNC");
					boolean mmsSupport = sysFeatures.getFeatures().contains("PWP_MMS");
					App.getInstance().profile
							.setAllowE164(allowE164Contacts)
							.setGlocomDeviceSwitch(deviceSwitch)
							.setCallHistoryEnabled(callHistorySync)
							.setMms(mmsSupport)
							.save();
					break;

				case "cmd_get_call_history":
					// Skipped entirely when call history sync is off; continue moves to the next
					// response in the batch. Parse errors are printed and the batch goes on.
					if (!App.getInstance().profile.isCallHistoryEnabled()) {
						continue;
					}

					try {
						CallHistoryResponse ch = gson.fromJson(response, CallHistoryResponse.class);
						ch.prepare();
						int missedCalls = ch.getMissedCallCount();
						EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(missedCalls));
						// The missed count is posted immediately, and the history is stored later
						// on the background executor.
						App.getInstance().getExecutors().background().execute(() -> storeCallHistory(ch));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case "cmd_meetme_list":
					MeetmeList meetmeList = gson.fromJson(response, MeetmeList.class);
					App.getInstance().contactsStore.setMeetmeRooms(meetmeList.getConferences());
					break;

				case "cmd_get_enhanced_services":
					EnhancedServicesResponse esResponse = gson.fromJson(response, EnhancedServicesResponse.class);
					Logger.debug(TAG, "ACTION_ENHANCED_SERVICES response: " + esResponse);
					PbxwareConfig.getInstance(App.getInstance()).setEnabledEnhancedServices(esResponse.getEnabledServices()).save();
					eventBus.post(new PwEvents.EnhancedServicesUpdated());
					break;
			}
		}

		// Runs after every batch; fetchNewSms depends on the SMS permission stored either in this
		// batch or earlier.
		startChatSync();
		if (App.getInstance().profile.isCmdGetSmsPermissions()) {
			fetchNewSms();
		}
		eventBus.post(new PwEvents.InitDone());
		fetchPresence();
		// REPLACE restarts the periodic contacts sync with each batch instead of keeping the
		// earlier schedule.
		WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork(
				"CPB_PERIODIC_SYNC",
				ExistingPeriodicWorkPolicy.REPLACE,
				SolsaBexContactsFetchWorker.Companion.buildPeriodicRequest()
		);
	}

	/**
	 * Registers one account with user, registrar and proxy addresses built with the flag true; it
	 * is added with pjsua directly and not tracked by accountManager.
	 */
	private void addLegacyAccount() throws PjSipException {
		settings = ServerSyncMode.LEGACY;
		Logger.debug(TAG, "Add account legacy");

		Account account = buildAccount(
				App.getInstance().profile.buildUserSipAddress(true),
				App.getInstance().profile.buildSipAddress(true),
				App.getInstance().profile.buildSipAddress(true)
		);
		int id = pjsua.addAccount(account, true);
		Logger.debug(TAG, "Add account legacy: accountInfo=" + pjsua.accountGetInfo(id));
	}

	/**
	 * Flattens the phone list, where each element is a map of one or more entries, into
	 * PhoneNumber(key, value) objects, saves them on the profile, rebuilds the callback phones and
	 * posts GotMobilePhones; a failed response posts the error message only.
	 */
	private void handleMobilePhones(MobilePhonesResponse phonesResponse) {

		if (phonesResponse.isSuccess()) {
			List<PhoneNumber> list = new ArrayList<>();

			for (int i = 0; i < phonesResponse.getPhones().size(); i++) {
				Map<String, String> map = (Map<String, String>) phonesResponse.getPhones().get(i);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String name = entry.getKey();
					String number = entry.getValue();
					PhoneNumber phoneNumber = new PhoneNumber(name, number);
					list.add(phoneNumber);
				}
			}

			App.getInstance().profile.setPhoneNumbers(list).save();
			updateCallbackPhones(list);
			eventBus.post(new PwEvents.GotMobilePhones(list));
		} else {
			eventBus.post(new PwEvents.GotMobilePhones(phonesResponse.getErrorMessage()));
		}
	}

	/**
	 * Builds a callback phone entry for each allowed number, replaces the stored list
	 * asynchronously and posts the count. Once any entry reports selected, hadCheckedBefore stays
	 * true.
	 */
	private void updateCallbackPhones(List<PhoneNumber> allowed) {
		List<CallbackPhoneNumber> localCallbacks = new ArrayList<>();
		boolean hadCheckedBefore = false;

		for (PhoneNumber phoneNumber : allowed) {
			CallbackPhoneNumber callbackPhoneNumber = phoneNumber.buildContact(getBaseContext());
			localCallbacks.add(callbackPhoneNumber);

			if (hadCheckedBefore || callbackPhoneNumber.isSelected()) {
				hadCheckedBefore = true;
			}
		}

		// No number is selected any more, so the stored callback number is cleared
		if (!hadCheckedBefore) {
			App.getInstance().profile.setPhoneNumber("");
		}

		App.roomDb.getCallbackPhoneNumberDao().replaceCallbackPhoneNumbersAsync(localCallbacks);

		EventBus.getDefault().post(new PwEvents.CallbackPhonesChangedEvent(localCallbacks.size()));
	}

	/**
	 * Resolves SRV records for the proxy and registers one account per record, each tracked by
	 * accountManager; onRegState later keeps the first to register and deletes the rest. User and
	 * proxy URIs use the record's port, the registrar the profile's effective SIP port. With no
	 * records it falls back to direct registration, which changes settings to NORMAL_SKIP_SRV.
	 */
	private void addNormalAccount() throws PjSipException {
		settings = ServerSyncMode.NORMAL;
		Logger.debug(TAG, "Add account normal");

		boolean tlsEnabled = App.getInstance().profile.isSipTls();
		List<SRVRecord> srvList = getSipServers(tlsEnabled,
				App.getInstance().profile.getSipProxy());

		Logger.debug(TAG, "Add account normal: List of srv records " + srvList);

		if (srvList.isEmpty()) {
			addNormalSkipSrvAccount();
		} else {
			for (SRVRecord x : srvList) {
				Logger.debug(TAG, "Add account normal: Creating account for record " + x);
				Account account = buildAccount(
						App.getInstance().profile.buildUserSipUri(x.getPort(), x.getTarget().toString(true), tlsEnabled),
						App.getInstance().profile.buildSipUri(App.getInstance().profile.getEffectiveSipPort(), x.getTarget().toString(true), tlsEnabled),
						App.getInstance().profile.buildSipUri(x.getPort(), x.getTarget().toString(true), tlsEnabled)
				);
				int id = pjsua.addAccount(account, true);
				// addAccountIdAndWait runs for each record before the next account is added.
				accountManager.addAccountIdAndWait(id);
				Logger.debug(TAG, "Add account normal: Added account " + pjsua.accountGetInfo(id));
			}
		}
	}

	/**
	 * Reads the SIP-over-mobile preference on the calling thread and handles the change on
	 * executor2.
	 */
	private void handleNetworkChange() {
		Logger.debug(TAG, "handleNetworkChange");
		boolean connectOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
		executor2.execute(() -> handleNetworkChange(connectOverMobile));

	}

	/**
	 * Posts the call's recording state and call id for screen updates.
	 */
	private void sendRecordingStateEvent(Call call) {
		Logger.debug(TAG, "Sending call recording state update event for call: " + call.getCallId());

		PwEvents.CallRecordingStateUpdatedEvent event = new PwEvents.CallRecordingStateUpdatedEvent();
		event.recordingState = call.getRecordingState();
		event.callId = call.getCallId();

		eventBus.post(event);
	}

	/**
	 * Registers one account directly: user and registrar addresses built with the flag false,
	 * proxy with the flag true; not tracked by accountManager.
	 */
	private void addNormalSkipSrvAccount() throws PjSipException {
		settings = ServerSyncMode.NORMAL_SKIP_SRV;
		Logger.debug(TAG, "Add account normal skip srv");

		Account account = buildAccount(
				App.getInstance().profile.buildUserSipAddress(false),
				App.getInstance().profile.buildSipAddress(false),
				App.getInstance().profile.buildSipAddress(true)
		);
		int id = pjsua.addAccount(account, true);
		Logger.debug(TAG, "Add account normal skip srv: accountInfo=" + pjsua.accountGetInfo(id));
	}

	/**
	 * On the background executor, marks new voicemails with folder 0 and old ones with folder 1
	 * and seen, parses the caller of each, syncs them to the database and stores the new-message
	 * count. The posted VoicemailListFetched carries only the newly inserted unheard voicemails,
	 * which this service turns into a notification.
	 */
	private void handleVoicemailList(VoicemailResponse response) {
		App.getInstance().getExecutors().background().execute(new Runnable() {
			@Override
			public void run() {

				for (Voicemail voicemail : response.getNewMessages()) {
					voicemail.setFolder(0);
					voicemail.parseCaller();
				}

				for (Voicemail voicemail : response.getOldMessages()) {
					voicemail.setFolder(1);
					voicemail.setSeen(true);
					voicemail.parseCaller();
				}

				List<Voicemail> voicemails = syncVoicemails(response);
				App.getInstance().profile.setVoicemailCount(response.getNewMessages().size());
				eventBus.post(new PwEvents.VoicemailListFetched(voicemails));
			}
		});

	}

	/**
	 * Applies the saved mic and speaker levels, default 1.0; each is tried separately so a failure
	 * of one does not skip the other.
	 */
	private void applyAudioLevels() {
		float micLevel = App.getInstance().prefs.getFloat("MIC_LEVEL", 1.0F);
		float speakerLevel = App.getInstance().prefs.getFloat("SPEAKER_LEVEL", 1.0F);

		try {
			adjustMicLevel(micLevel);
		} catch (PjSipException e) {
			Logger.warn(TAG, "Unable to adjust mic level " + e.getMessage());
			e.printStackTrace();
		}

		try {
			adjustSpeakerLevel(speakerLevel);
		} catch (PjSipException e) {
			Logger.warn(TAG, "Unable to adjust speaker level " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * When the settings manager allows sending, every stored message from getAllMessages is posted
	 * as SendSms, which the SendSms handler turns into a server request.
	 */
	private void sendPendingSms() {
		if (App.getInstance().settingsManagerQ.canSendSms()) {
			List<SmsMessage> pendingSms = App.roomDb.getLogDao().getAllMessages();
			for (SmsMessage smsMessage : pendingSms) {
				EventBus.getDefault().post(new PwEvents.SendSms(smsMessage));
			}
		}
	}

	/**
	 * Registers the push token and public key with fixed app id, version and OS fields and the
	 * PUSH_NOTIFICATIONS_ENABLED preference; results are only logged.
	 */
	private void registerPushToken(String token, String pubKey) {
		ApiRequest request = new ApiRequest("cmd_pns_register_token");
		request.getBody().addProperty("token", token);
		request.getBody().addProperty("app_id", "com.example.app");
		request.getBody().addProperty("public_key", pubKey);
		request.getBody().addProperty("version", "6.7.0+build.290");
		request.getBody().addProperty("os", "android");
		request.getBody().addProperty("notifiable", App.getInstance().prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true));

		apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
			@Override
			public void onError(Throwable e) {
				Logger.error(TAG, "ACTION_TOKEN call.enqueue onError " + e);
			}

			@Override
			public void onResult(PwResponse response) {
				Logger.info(TAG, "ACTION_TOKEN call.enqueue onCompleted: " + response);
				response.isSuccess();
			}
		});
	}

	/**
	 * Sends at most one usage report per 23 hours. The report is built before the time check; 23 ×
	 * 60 × 60 × 1000 = 82,800,000 ms, so a report 20 hours after the last is skipped and one 24
	 * hours after is sent. sysInfo must already be set.
	 */
	private void sendUsageReport() {
		Logger.debug(TAG, "sendUsageReport");

		long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0L);

		JsonObject report = new JsonObject();
		report.addProperty("brand", AppConfig.FLAVOR_ID);
		report.addProperty("build", "290");
		report.addProperty("commit", "");
		report.addProperty("edition", 8);
		report.addProperty("hash", App.getInstance().getDeviceHash());
		report.addProperty("license", sysInfo.getLicense());
		report.addProperty("os", App.getInstance().getAndroidVersion());
		report.addProperty("device", App.getInstance().getDeviceModel());
		report.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
		report.addProperty("platform", 3);
		report.addProperty("pwproxy_api", "" + sysInfo.getApiVersion());
		report.addProperty("version", "6.7.0+build.290");

		Logger.info(TAG, "report: " + report.toString());

		if (System.currentTimeMillis() - lastReportTime < 23 * 60 * 60 * 1000) {
			Logger.warn(TAG, "usage report timeout not expired");
			return;
		}

		Map<String, String> map = new HashMap<>();
		map.put("Content-Type", "application/x-www-form-urlencoded");

		Logger.debug(TAG, "SEND REPORT:");

		// The request is queued and LAST_REPORT_TIME saved right away, so a failed upload still
		// counts toward the 23-hour window.
		retrofit2.Call<JsonObject> call = ServiceProvider.uploadService().postWithHeaders("https://reports.example/counter/v2/glocom.json", map, report);

		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
				Logger.debug(TAG, "sendReport onResponse " + String.valueOf(response.body()));
				// The raw body is closed so the connection can be released; errors doing so are
				// ignored.
				try {
					response.raw().body().close();
				} catch (Exception ignore) {
				}
			}

			@Override
			public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
				Logger.debug(TAG, "sendReport onFailure " + t);
			}
		});

		prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
	}

	/**
	 * Lets other code record a ringer mode for restoreRinger.
	 */
	public void setSavedRingerMode(int mode) {
		savedRingerMode = mode;
	}

	/**
	 * Connected means the connection has reached state 6 or later; registering push tokens needs
	 * only state 4.
	 */
	public boolean isConnected() {
		return apiClient != null && apiClient.isAtLeastState(6);
	}

	/**
	 * Sends the DND setting as '1' or '0'. A transport error posts DndSettingsUpdated with
	 * disableDnd and the message; any response posts enableDnd, without an isSuccess check.
	 */
	public void setDndStatus(boolean dndStatus) {
		Logger.debug(TAG, "setDndStatus dnd=" + dndStatus);

		ApiRequest request = new ApiRequest("cmd_dnd");
		request.getBody().addProperty("actionid", "ACTION_DND");
		request.getBody().addProperty("dnd", (dndStatus ? "1" : "0"));
		request.setActionId("ACTION_DND");

		apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
			@Override
			public void onError(Throwable e) {
				Logger.debug(TAG, "ACTION_DND call.enqueue onError " + e);
				eventBus.post(new PwEvents.DndSettingsUpdated().disableDnd(e.getMessage()));
			}

			@Override
			public void onResult(PwResponse response) {
				Logger.debug(TAG, "ACTION_DND call.enqueue onCompleted: " + response);
				eventBus.post(new PwEvents.DndSettingsUpdated().enableDnd());
			}
		});
	}

	/**
	 * Only switch for the call stats timer.
	 */
	public void setDndActive(boolean dnd) {
		dndActive = dnd;
	}

	/**
	 * Removes all SIP accounts when pjsua exists and has any; errors are printed only.
	 */
	public void deleteAccounts() {
		if (pjsua != null && pjsua.accountGetCount() > 0) {
			try {
				accountManager.deleteAllAccounts();

				if (pjsua.accountGetCount() != 0) {
					pjsua.accountDelete(0);
				}
			} catch (PjSipException e) {
				e.printStackTrace();
			}
		}
	}
    private int lastCallState = -1;
    private int lastMediaState = -1;
    private int reconnectAttempts = 0;

    /**
     * The transport is up: log in over the existing connection, or create one if none exists.
     */
    @Override
    public void onConnected() {
        Logger.debug(TAG, "onPwConnected");

        if (apiClient != null) {
            apiClient.login();
        } else {
            connect();
        }
    }

    /**
     * Connection errors are logged only; reconnecting is handled by the PwDisconnected and network
     * paths.
     */
    @Override
    public void onError(Throwable error) {

        Logger.debug(TAG, "onPwConnectionError error=" + error);
    }

    /**
     * Synchronized with registerVolumeClickListener so both see a consistent isRegistered flag.
     */
    public synchronized void unregisterVolumeClickListener() {
        Context context = this.getBaseContext();
        if (context != null && jsonClient != null && jsonClient.isRegistered()) {
            Logger.debug(TAG, "printLooper: unregisterVolumeClickListener: unregistring");
            context.getContentResolver().unregisterContentObserver(jsonClient);
            jsonClient.setRegistered(false);
        }
    }

    /**
     * Chooses between a session delta and a full file sync. With no stored chats the sync
     * timestamp resets to 0 and a file sync runs. The timestamp is in nanoseconds, and
     * 86,400,000,000,000 ns is 24 hours, so a timestamp newer than that takes the session path and
     * anything older, or 0, takes the file path.
     */
    public void startChatSync() {

        enableService();

        App.get();
        if (App.getInstance().roomDb.getChatDao().getLatestChat() == null) {
            App.get().profile.setChatSyncTimestamp(0L);
        }

        long lastTs =  App.get().profile.getChatSyncTimestamp();
        if (lastTs > 0) {
            // if last sync was less than 24 hours ago
            if (lastTs > AppUtils.nowNanos() - 86400000000000L) {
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

    /**
     * Fetches sessions changed since the stored timestamp, or all when it is 0. The connection is
     * suspended for the request; every result and error path calls setChatSyncing, which resumes
     * it. Error code 169 marks the chat server as not connected, and a transport error also clears
     * the in-progress state and activates chatSyncTimedOutState.
     */
    public void syncChatSessions() {

        ApiRequest messageObj = new ApiRequest("chat_action_sessions");
        messageObj.getBody().addProperty("actionid", "ACTION_SESSIONS");
        long lastSyncTime =  App.get().profile.getChatSyncTimestamp();
        if (lastSyncTime > 0)
            messageObj.getBody().addProperty("modified_since", lastSyncTime);
        messageObj.setActionId("ACTION_SESSIONS");
        PwCommand call = this.apiClient.createTypedRequest(messageObj, FetchAllSessionsResponse.class);
        call.setTimeout(300L);
        apiClient.suspend();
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
                    App.get().chatServerNotConnectedState.setActive(false);
                    ChatSyncManager.getInstance().applySyncResult(response);
                    setChatSyncing(true);
                }
                else if (response.getErrorCode() == 169) {
                    App.get().chatServerNotConnectedState.setActive(true);
                    setChatSyncing(false);
                }
                else {
                    setChatSyncing(false);
                }
            }

        });
    }

    /**
     * Requests a file-based sync: changes since the stored timestamp, or the latest 20 when it is
     * 0. The connection is suspended; failure paths resume it through setChatSyncing, while on
     * success this method does not resume it and downloadFullSync takes over. Error 1002 posts
     * ChatFileSyncFailed and clears the in-progress state; 169 marks the chat server as not
     * connected.
     */
    public void syncChatFiles() {
        ApiRequest messageObj = new ApiRequest("chat_action_sync");
        messageObj.getBody().addProperty("actionid", "CHAT_ACTION_FILE_SYNC");
        long lastTs =  App.get().profile.getChatSyncTimestamp();
        if (lastTs > 0) {
            messageObj.getBody().addProperty("modified_since", lastTs);
        } else {
            messageObj.getBody().addProperty("count", 20);
        }
        messageObj.setActionId("CHAT_ACTION_FILE_SYNC");

        PwCommand call = this.apiClient.createTypedRequest(messageObj, ChatFileSyncResponse.class);
        call.setTimeout(300L);

        apiClient.suspend();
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

                if (chatSyncResponse.isSuccess()) {
                    App.get().chatServerNotConnectedState.setActive(false);
                    ChatSyncManager.getInstance().downloadFullSync(chatSyncResponse);
                }
                else {
                    setChatSyncing(false);
                    if (chatSyncResponse.getErrorCode() == 1002) {
                        EventBus.getDefault().post(new PwEvents.ChatFileSyncFailed());
                        disableService();
                    }
                    else if (chatSyncResponse.getErrorCode() == 169) {
                        App.get().chatServerNotConnectedState.setActive(true);
                    }
                }
            }
        });

    }

    /**
     * Runs one pending chat fetch at a time: busy is checked and set under the method's lock, then
     * the work runs on the background executor. One stored Session is read; if its chat no longer
     * exists the session row is deleted and FetchChatMessagesFromPendingJob is posted, which calls
     * this method again for the next one. Otherwise 20 messages are fetched for it. With no
     * session left, pending outgoing messages are resent.
     */
    public synchronized void executePendingChatSyncJob() {

        if (busy) {
            Logger.warn(TAG, "executePendingChatSyncJob: SYNC ALREADY RUNNING");
            return;
        }

        busy = true;

        App.get().getExecutors().background().execute(() -> {
            Session session = App.getInstance().roomDb.getChatMessageDao().getSession();
            if (session != null) {

                // A session whose chat is missing is dropped rather than fetched; busy is cleared
                // right away since no request is sent.
                if (App.getInstance().roomDb.getChatDao().getChatBySession(session.getName()) == null) {
                    App.getInstance().roomDb.getChatMessageDao().deleteById(session.getId());
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    busy = false;
                }
                else {
                    ApiRequest messageObj = new ApiRequest("chat_action_messages");
                    messageObj.getBody().addProperty("actionid", "ACTION_FETCH_" + session.getName());
                    messageObj.getBody().addProperty("session_id", session.getName());
                    messageObj.getBody().addProperty("count", 20);
                    // Priority 2 fetches downward and anything else upward, starting from the
                    // session's status as last_msg_id when set.
                    if (session.getPriority() == 2) {
                        messageObj.getBody().addProperty("direction", "down");
                    } else {
                        messageObj.getBody().addProperty("direction", "up");
                    }
                    if (session.getStatus() != null) {
                        messageObj.getBody().addProperty("last_msg_id", session.getStatus());
                    }
                    messageObj.setActionId("ACTION_FETCH_" + session.getName());
                    PwCommand call = apiClient.createTypedRequest(messageObj, FetchChatMessagesResponse.class);
                    Logger.warn(TAG, "FETCH: " + (session.getName() + " -- " + session.getPriority()));
                    call.setTimeout(300L);
                    call.execute(new PwCommand.ResponseListener<FetchChatMessagesResponse>() {
                        @Override
                        public void onResult(FetchChatMessagesResponse response) {

                            // busy is cleared before handing the result on, so a job started from
                            // inside the manager's handler is not refused.
                            busy = false;
                            if (response.isSuccess())
                                ChatSyncManager.getInstance().onFetchChatMessagesResponse(session, response);
                            else
                                ChatSyncManager.getInstance().onFetchJob(session.getId());
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger.warn(TAG, "Error doing chat msg job:" + throwable.getMessage());
                            // Clears busy only if nothing else has already done so, then reports
                            // the failed job for this session id.
                            if (busy) {
                                busy = false;
                                ChatSyncManager.getInstance().onFetchJob(session.getId());
                            }
                        }
                    });
                }
            }
            else {
                busy = false;
                ChatSyncManager.getInstance().resendPendingMessages();
            }
        });
    }

    /**
     * Fetches one chat session; when the reply carries a session it is applied on the background
     * executor and the pending fetch job is started. Errors are ignored.
     */
    public void fetchChatSession(String sessionId) {

        ApiRequest messageObj = new ApiRequest("chat_action_get_session");
        messageObj.getBody().addProperty("actionid", "ACTION_GET_SESSION");
        messageObj.getBody().addProperty("session_id", sessionId);
        messageObj.setActionId("ACTION_GET_SESSION");
        PwCommand call = this.apiClient.createTypedRequest(messageObj, FetchSessionResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchSessionResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchSessionResponse response) {
                if (response.getSession() != null) {
                    App.get().getExecutors().background().execute(() -> {
                        ChatSyncManager.getInstance().applyFetchedChat(response.getSession());
                        executePendingChatSyncJob();
                    });
                }
            }
        });
    }

    /**
     * Fetches the participants of a chat session and passes them, with the local chat id, to the
     * sync manager. The action id includes the session id so replies for different sessions stay
     * distinct. Nothing is sent without a connection.
     */
    public void fetchChatParticipants(final long conf_fw_id, final String sessionId) {

        ApiRequest messageObj = new ApiRequest("chat_action_participants");
        messageObj.getBody().addProperty("actionid", "CP_" + sessionId);
        messageObj.getBody().addProperty("session_id", sessionId);
        messageObj.setActionId("CP_" + sessionId);
        if (apiClient == null)
            return;

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchParticipantsResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchParticipantsResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchParticipantsResponse response) {

                ChatSyncManager.getInstance().syncParticipants(conf_fw_id, sessionId, response);

            }
        });
    }

    /**
     * Fetches participants, syncs them, then starts a recorded conference with the extensions of
     * every other participant. Nothing starts when the list is empty, when only the user is in it,
     * or when none of the user ids maps to a stored extension.
     */
    public void fetchConferenceParticipants(final long conf_fw_id, final String sessionId) {
        ApiRequest messageObj = new ApiRequest("chat_action_participants");
        messageObj.getBody().addProperty("actionid", "CPG_" + sessionId);
        messageObj.getBody().addProperty("session_id", sessionId);
        messageObj.setActionId("CPG_" + sessionId);

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchParticipantsResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchParticipantsResponse>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onResult(FetchParticipantsResponse response) {

                ChatSyncManager.getInstance().syncParticipants(conf_fw_id, sessionId, response);

                if (response.getParticipants() == null || response.getParticipants().size() == 0)
                    return;

                final ArrayList<String> idList = new ArrayList<>();
                for (FetchParticipantsResponse.Participant p : response.getParticipants()) {
                    if (!App.get().profile.getUserId().equals(p.getUserId()))
                        idList.add(p.getUserId());
                }

                if (idList.size() < 1)
                    return;

                // The extensions are looked up on the disk IO executor since it is a database
                // query.
                App.get().getExecutors().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        App.get();
                        List<Extension> mappedExtensions = App.getInstance().roomDb.getExtensionsDao().getByUserIds(idList);
                        if (mappedExtensions != null && mappedExtensions.size() > 0) {
                            ArrayList<String> extensions = new ArrayList<>();
                            for (Extension eapiExtension : mappedExtensions) {

                                extensions.add(eapiExtension.getExtension());
                            }

                            PwEvents.StartConference startConference = new PwEvents.StartConference();
                            startConference.setParticipantNumbers(extensions);
                            startConference.setRecorded(true);

                            EventBus.getDefault().post(startConference);
                        }
                    }
                });
            }
        });
    }

    /**
     * Makes callId the active call: it is re-invited and every other call is put on hold. An id
     * not among the current calls puts them all on hold.
     */
    public void focusCall(int callId) throws PjSipException {

        Logger.debug(TAG, "focusCall callId=" + callId);

        int[] list = pjsua.enumCalls();

        for (int i = 0; i < list.length; i++) {
            if (list[i] == callId) {
                pjsua.callReinvite(list[i]);
            }
            else {
                pjsua.callSetHold(list[i], null);
            }
        }
    }

    /**
     * Transfers callId to the party of dstCallId, replacing that call.
     */
    public void transferReplaceCall(int callId, int dstCallId) throws PjSipException {
        pjsua.transferReplaceCall(callId, dstCallId);
    }

    /**
     * Leaves the foreground state and removes its notification.
     */
    public void hideForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Counts only confirmed calls: one confirmed call plus one still ringing gives 1.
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

    /**
     * Fetches active calls and conferences. A success updates the presence store and conferences;
     * ActiveCallsFetched is then posted with the response either way. A transport error posts it
     * with code -1 and the message.
     */
    public void fetchCalls() {

        Logger.debug(TAG, "fetchCalls");

        ApiRequest message = new ApiRequest("cmd_calls");
        message.setActionId("ACTION_CALLS");

        PwCommand call = apiClient.createTypedRequest(message, CallsResponse.class);
        call.execute(new PwCommand.ResponseListener<CallsResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.debug(TAG, "call.enqueue onError " + throwable);
                final PwEvents.PwResponse pwResponse = new PwEvents.ActiveCallsFetched();
                pwResponse.handleMessage(throwable.getMessage());
                pwResponse.handleErrorCode(-1);
                eventBus.post(pwResponse);
            }

            @Override
            public void onResult(CallsResponse callsResponse) {

                Logger.debug(TAG, "ACTION_CALLS call.enqueue onCompleted: " + callsResponse);
                Logger.debug(TAG, "ACTION_CALLS success: " + callsResponse.isSuccess());

                if (callsResponse.isSuccess()) {
                    App.get().presenceStore.setCalls(callsResponse.getCalls());
                    updateConferences(callsResponse.getConferences());
                }
                Logger.debug(TAG, "calls in callsManager: " + App.get().presenceStore.getCalls());
                eventBus.post(new PwEvents.ActiveCallsFetched().markSuccess(callsResponse));
            }
        });
    }

    /**
     * Places an outgoing SIP call and returns its pjsua id, or -1 when a call with the same URI is
     * already active. It refuses with PjSipException during a GSM call, applies saved audio levels
     * and switches audio to communication mode before dialling. Existing calls are held before the
     * new one starts, and the new id becomes the call re-invited after IP changes.
     */
    public int makeCall(String callee, boolean isVideo, boolean inviteToConference) throws
            PjSipException {


        Logger.debug(TAG, "makeCall callee=" + callee);

        Logger.debug(TAG, "Analytics outgoing_event");

        App.get().pjsipManager.getAnalyticsTracker().callOutgoing(isVideo, inviteToConference);

        if (isPhoneInCall()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }

        applyAudioLevels();

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        ServerSyncMode syncMode = App.get().profile.getSipConnectionType();
        // The URI is 'sip:' plus callee plus '@' plus the server address for the current
        // connection mode.
        String uri = "sip:" + callee + "@" + App.get().profile.getSipServerAddress(syncMode);
        if (callee.startsWith("*")) {
            uri = "sip:" + callee + "@" + App.get().profile.getSipServerAddress(syncMode);
        }

        // A caller ID override is used once unless CALLER_ID_NUMBER_ALWAYS is set: the preference
        // is switched off and the number reset to the own extension before dialling. With a
        // number, the URI is prefixed with the caller-ID list code: code '*65', number '5551234'
        // and callee '200' give 'sip:*65*5551234*200@' followed by the server.
        if (App.get().prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            boolean isAlways = App.get().prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false);
            String idNumber = App.get().prefs.getString("CALLER_ID_NUMBER", "");
            if (!isAlways) {
                App.get().prefs.edit()
                        .putBoolean("CALLER_ID_NUMBER_ENABLED", false)
                        .putString("CALLER_ID_NUMBER", App.get().profile.getExtension()).apply();
            }


            if (!TextUtils.isEmpty(idNumber)) {
                uri = "sip:" + App.get().profile.getCmdCidList() + "*" + idNumber +  "*" + callee + "@" + App.get().profile.getSipServerAddress(syncMode);
            }
        }

        if (isCallActiveWith(uri)) {
            String errorMessage = getString(R.string.active_call_with_this_number);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            return -1;
        }

        holdExistingCalls();

        Logger.debug(TAG, "callee uri: " + uri);
        // Uses the default account chosen in onRegState, or account 0 when none was chosen.
        int accountId = accountManager.getAccountIdCounter().get();
        if (accountId == -1) accountId = 0;
        int callId = pjsua.makeCall(accountId, uri);

        // Locks acquired here are released by onCallState once pjsua has no calls left.
        App.get().acquireLocks();

        activeCallId2 = callId;

        return callId;
    }

    /**
     * Queues the recent-name migration on the executor.
     */
    public void runInBackground() {
        executor.execute(() -> refreshAppData());
    }

    /**
     * Stops the service once; later calls do nothing until onStartCommand sets connected again.
     */
    public void stopAll() {
        Logger.debug(TAG, "stopall startid:" + startId);
        if (connected) {
            connected = false;
            stopSelf();
        }
    }

    /**
     * Fetches presence for every extension. Each entry goes into presenceByNumber; the user's own
     * entry also updates the profile, posts MyExtensionPresenceUpdated and replaces the custom
     * statuses when they differ. ExtensionsPresenceRefreshed is posted after all entries. Errors
     * and failed responses are ignored.
     */
    public void fetchPresence() {

        ApiRequest messageObj = new ApiRequest("cmd_get_presence");
        messageObj.getBody().addProperty("actionid", "PRESENCE_ACTION_FETCH_ALL");

        messageObj.setActionId("PRESENCE_ACTION_FETCH_ALL");

        PwCommand call = apiClient.createTypedRequest(messageObj, FetchPresenceResponse.class);

        call.execute(new PwCommand.ResponseListener<FetchPresenceResponse>() {
            @Override
            public void onResult(FetchPresenceResponse presenceResponse) {

                if (presenceResponse.isSuccess() && presenceResponse.getExtensions() != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {

                            for (ExtensionPresence extensionPresence : presenceResponse.getExtensions()) {
                                App.get().presenceByNumber.put(extensionPresence.getExtension(), extensionPresence);

                                if (extensionPresence.getExtension().equals(App.get().profile.getExtension())) {
                                    App.get().profile.setPresenceStatusCode(extensionPresence.getStatusCode())
                                            .setPresenceStatusMessage(extensionPresence.getStatusMessage())
                                            .setPresenceMobileStatus(extensionPresence.getMobileStatus())
                                            .setPresenceOnlineStatus(extensionPresence.getOnlineStatus())
                                            .setPresenceStatusIcon(extensionPresence.getStatusIcon())
                                            .setPresenceDesktopStatus(extensionPresence.getDesktopStatus()).save();

                                    eventBus.post(new PwEvents.MyExtensionPresenceUpdated());

                                    // check for custom statuses.
                                    ArrayList<ExtensionPresenceCustomStatus> incomingNames = presenceResponse.getCustomStatuses();
                                    if (incomingNames != null) {
                                        if (App.get().profile.getCustomStatuses() == null || !App.get().profile.getCustomStatuses().equals(incomingNames))
                                            App.get().profile.setCustomStatuses(incomingNames);
                                    }

                                }
                            }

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

    /**
     * Turns a registration result into the status shown to the user. 200 marks the registration
     * done. Another code with a network available and a non-zero expiry reports either the
     * SIP-disabled-on-mobile text or the code with pjsua's status text; with no network or a zero
     * expiry it reports network disconnected.
     */
    public void onSipRegistrationState(int statusCode, String statusText, int expiresSec) {
        Logger.debug(TAG, "updateProfileSipRegistrationState statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expiresSec);

        String message = pjsua.getStatusText(statusCode);

        Logger.debug(TAG, "message=" + message);

        if (statusCode == 200) {
            App.get().sipRegistration.setRegistered();
        } else {
            if (App.get().isNetworkAvailable() && (expiresSec != 0)) {

                if (App.get().isMobileConnected() && !App.get().prefs.getBoolean("sipOverMobile", true)) {
                    App.get().sipRegistration.setState(false, 0, getString(R.string.sip_disabled_on_mobile));
                } else {
                    App.get().sipRegistration.setState(false, statusCode, message);
                }
            } else {
                App.get().sipRegistration.setState(false, 0, getString(R.string.network_disconnected));
            }
        }
    }

    /**
     * Applies codec priorities to pjsua. With a saved CODEC_PRIORITIES array, priorities follow
     * position: three enabled codecs get 128, 127 and 126, and a disabled third gets 0. An
     * unreadable array is treated as empty. Without a saved array the defaults from
     * setupAudioCodecs apply. Legacy codecs get their fixed 0 in both cases.
     */
    public void updateCodecPriorities() throws PjSipException {
        Logger.debug(TAG, "updateCodecPriorities");

        String codecJson = App.get().prefs.getString("CODEC_PRIORITIES", "");

        if (!TextUtils.isEmpty(codecJson)) {

            CodecPriorityActivity.CodecEntry[] codecs;
            try {
                codecs = App.get().gson.fromJson(codecJson, CodecPriorityActivity.CodecEntry[].class);
            } catch (Exception e) {
                codecs = new CodecPriorityActivity.CodecEntry[0];
            }
            List<CodecPriorityActivity.CodecEntry> list = Arrays.asList(codecs);

            List<CodecPriorityActivity.CodecEntry> legacyCodecs = getLegacyCodecs();

            // enabled codecs get descending priority by position, disabled ones 0
            for (int i = 0; i < list.size(); i++)
                pjsua.setCodecPriority(list.get(i).codecId, list.get(i).isEnabled() ? 128 - i : 0);

            for (int i = 0; i < legacyCodecs.size(); i++) {
                pjsua.setCodecPriority(legacyCodecs.get(i).codecId, legacyCodecs.get(i).priority);
            }

            pjsua.getCodecsInfo();

        } else {
            List<CodecPriorityActivity.CodecEntry> defaultAudioCodecs = getAudioCodecs();
            List<CodecPriorityActivity.CodecEntry> legacyCodecs = getLegacyCodecs();

            for (int i = 0; i < defaultAudioCodecs.size(); i++)
                pjsua.setCodecPriority(defaultAudioCodecs.get(i).codecId, defaultAudioCodecs.get(i).priority);

            for (int i = 0; i < legacyCodecs.size(); i++) {
                pjsua.setCodecPriority(legacyCodecs.get(i).codecId, legacyCodecs.get(i).priority);
            }
        }
    }

    /**
     * Removes a listener; one that was not registered is only logged.
     */
    public void unregisterCallStateListener(CallInfoListener callStateListener) {
        Logger.debug(TAG, "unregisterCallStateListener");

        boolean removed = listeners.remove(callStateListener);

        if (!removed)
            Logger.warn(TAG, "CallStateListener not found");
    }

    /**
     * Records whether sync is fetching and resumes the connection suspended by the sync requests.
     */
    public void setChatSyncing(boolean isSyncing) {
        ChatSyncManager.getInstance().setFetching(isSyncing);
        if (apiClient != null) {
            apiClient.resume();
        }
    }

    /**
     * Requests the extension list with the stored checksum; when it still matches,
     * processExtensionsResponse sees checksum result 1 and skips parsing. Processing runs on the
     * executor; errors are only logged.
     */
    public void fetchExtensions() {
        Logger.debug(TAG, "fetchExtensions");

        String checksum = App.get().profile != null ? App.get().profile.getExtensionsPwChecksum() : "";

        ApiRequest messageObj = new ApiRequest("extensions");
        messageObj.getBody().addProperty("actionid", "ACTION_EXTENSIONS");

        messageObj.getBody().addProperty("checksum", checksum);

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
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processExtensionsResponse(extensionsResponse);
                        }
                    });
                } else {
                    Logger.warn(TAG, "Error fetching extensions: " + extensionsResponse.getErrorMessage() + " (" + extensionsResponse.getErrorCode() + ")");
                }
            }
        });
    }

    /**
     * Fetches caller ID numbers; a success posts the response object itself, and a transport error
     * posts EnhancedServicesUpdated.
     */
    public void fetchCallerIdNumbers() {
        Logger.debug(TAG, "fetchCallerIdNumbers");

        ApiRequest messageObj = new ApiRequest("cmd_get_callerid_numbers");

        PwCommand call = apiClient.createTypedRequest(messageObj, CallerIdNumbersResponse.class);
        call.execute(new PwCommand.ResponseListener<CallerIdNumbersResponse>() {
            @Override
            public void onError(Throwable throwable) {
                Logger.debug(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + throwable);
                eventBus.post(new PwEvents.EnhancedServicesUpdated());
            }

            @Override
            public void onResult(CallerIdNumbersResponse callerIdResponse) {
                Logger.debug(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + callerIdResponse);
                if (callerIdResponse.isSuccess()) {
                    eventBus.post(callerIdResponse);
                }
            }
        });
    }


    /**
     * Gets the current Firebase token and registers it with the profile's public key; a failed
     * task or an empty token sends nothing.
     */
    public void uploadPublicKey() {

        Logger.debug(TAG, "uploadPublicKey");

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                if (TextUtils.isEmpty(token)) {
                    Logger.warn(TAG, "Not uploading public key, token invalid");
                    return;
                }

                registerPushToken(token, App.get().profile.getPublicKey());
            }
        });

    }

    private boolean pending;
    public int counter;
    private boolean active;




    /**
     * Dispatches each server event by its class. Call, conference and dashboard events come first
     * and are handled even after onDestroy; some return while others continue through the later
     * checks. Past the initialized guard come local PwEvents, chat events while chat is enabled,
     * SMS, presence, recording and history events. Anything not returned from earlier is posted on
     * EventBus at the end.
     */
    @Override
    public void onMessage(Object message) {
        AppLogger.debug(TAG, "onPwEvent " + message);

        if (message instanceof DoNotDisturbEvent)  {

            if(message!=null){
                DoNotDisturbEvent updateEvent = (DoNotDisturbEvent) message;
                // DND changes matter only for the user's own extension: the dashboard flag and
                // settings are refreshed and caller ID screens told to reload.
                if (updateEvent.getExtension() != null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {

                    App.getInstance().dashboard.setDndEnabled(updateEvent.isDnd());
                    App.getInstance().settingsManager.reload();

                    eventBus.post(new CallerIdRefreshEvent());
                }
            }


            return;
        }

        if (message instanceof ExtensionStatusEvent) {
            AppLogger.debug("CallForwardingEvent", "event: " + message);
            ExtensionStatusEvent updateEvent = (ExtensionStatusEvent) message;
            // A forwarding change for the user also refetches the whole dashboard.
            if (updateEvent.getExtension()!=null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {

                App.getInstance().dashboard.setCallForwardingEnabled(updateEvent.isOn());
                App.getInstance().settingsManager.reload();

                fetchDashboardData();
                eventBus.post(new CallerIdRefreshEvent());
            }
            return;
        }

        if (message instanceof ConferenceEvent) {
            ConferenceEvent event = (ConferenceEvent) message;

            // A started conference is stored from the event and passed on; a finished one is
            // removed by uid.
            App.getInstance().contactsStore.updateConference(com.zenvavan.glocomgo.pw.model.Conference.fromEvent(event));

            eventBus.post(event);
            return;
        }

        if (message instanceof UidEvent) {
            UidEvent event = (UidEvent) message;

            App.getInstance().contactsStore.removeConference(event.getUid());

            eventBus.post(event);
            return;
        }

        if (message instanceof ExtensionStateEvent) {

            if(message!=null) {
                ExtensionStateEvent updateEvent = (ExtensionStateEvent) message;
                if (updateEvent.getExtension() != null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {
                    // A caller-ID block change for the user updates the dashboard flag and reloads
                    // settings.
                    App.getInstance().dashboard.setCallerIdBlocked(updateEvent.isOn());
                    App.getInstance().settingsManager.reload();

                    eventBus.post(new CallerIdRefreshEvent());
                }
            }

            return;
        }

        if (message instanceof VmWaitingEvent) {
            VmWaitingEvent vmWaitingEvent = (VmWaitingEvent) message;
            // A message-waiting event refetches the list only when it reports new messages for the
            // user's own extension.
            if (vmWaitingEvent.getNewCount() > 0) {

                if (vmWaitingEvent.getExtension() != null && App.getInstance().profile!=null && App.getInstance().profile.getExtension() != null && App.getInstance().profile.getExtension().equals(vmWaitingEvent.getExtension())) {
                    this.getVoicemailList();
                }
            }

            return;
        }

        if (message instanceof AsyncRequestStatus ) {
            AsyncRequestStatus event = ( AsyncRequestStatus) message;

            AppLogger.debug(TAG,"AsyncRequestStatus="+event.getAction());

            // add_into_call results add the participant to the conference, creating a dynamic
            // conference entry if the number is unknown. The participant's name comes from the
            // extension list or falls back to the number.
            if (event.getEvent().equals("event_async_req_status")) {

                if (event.getAction().equals("add_into_call")) {

                    App.getInstance().contactsStore.markConferenceActive(event.getConferenceNumber());

                    com.zenvavan.glocomgo.pw.model.Conference conf = App.getInstance().contactsStore.getConferenceByNumber(event.getConferenceNumber());

                    AppLogger.debug(TAG,"CONFF conf="+conf);
                    if (conf == null) {
                        conf = new com.zenvavan.glocomgo.pw.model.Conference();
                        conf.setName(this.getString(com.snetconnect.mobile6.R.string.dynamic_conference));
                        conf.setNumber(event.getConferenceNumber());
                        App.getInstance().contactsStore.addConference(conf);
                    }

                    com.zenvavan.glocomgo.pw.model.Conference.Participant participant = conf.findParticipant(event.getExtension());
                    if (participant == null) {
                        participant = new com.zenvavan.glocomgo.pw.model.Conference.Participant();
                        conf.getParticipants().add(participant);
                    }

                    Extension ext = App.getInstance().getExtensionByNumber(event.getExtension());
                    if (ext != null) {
                        participant.setExtension(ext.getExtension());
                        participant.setName(ext.getName());
                    } else {
                        participant.setExtension(event.getExtension());
                        participant.setName(event.getExtension());
                    }

                    participant.setState(event.getState());
                    participant.setReason(event.getReason());



                    // State 5 removes the participant again and posts an error naming 'Name
                    // (ext)', or just the number when the extension is unknown, with the reason.
                    if (participant.getState() == 5) {
                        // Remove it
                        // Show error message

                        conf.getParticipants().remove(participant);

                        String extension = event.getExtension();
                        Extension ext2 = App.getInstance().extensionsByNumber.get(event.getExtension());
                        if (ext2 != null) {
                            extension = ext2.getName() + " (" + ext2.getExtension() + ")";
                        }



                        eventBus.post(new PwEvents.ErrorAddingIntoCall(this.getString(com.snetconnect.mobile6.R.string.could_not_add_into_call, extension, event.getReason())));

                    }

                    eventBus.post(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));

                    return;
                }

                // A successful start_conf fills in participants the same way, but an unknown
                // conference is created only when the state is not 5.
                if (event.getAction().equals("start_conf") && event.getResult() == 1) {
                    com.zenvavan.glocomgo.pw.model.Conference conf = App.getInstance().contactsStore.getConferenceByNumber(event.getConferenceNumber());
                    AppLogger.debug(TAG,"CONFF conf="+conf);
                    if (conf == null && event.getState() != 5) {
                        conf = new com.zenvavan.glocomgo.pw.model.Conference();
                        conf.setName(this.getString(com.snetconnect.mobile6.R.string.dynamic_conference));
                        conf.setNumber(event.getConferenceNumber());
                        App.getInstance().contactsStore.addConference(conf);
                    }

                    if (conf != null) {
                        com.zenvavan.glocomgo.pw.model.Conference.Participant participant = conf.findParticipant(event.getExtension());
                        if (participant == null) {
                            participant = new com.zenvavan.glocomgo.pw.model.Conference.Participant();
                            conf.getParticipants().add(participant);
                        }

                        Extension ext = App.getInstance().getExtensionByNumber(event.getExtension());
                        if (ext != null) {
                            participant.setExtension(ext.getExtension());
                            participant.setName(ext.getName());
                        } else {
                            participant.setExtension(event.getExtension());
                            participant.setName(event.getExtension());
                        }

                        participant.setState(event.getState());
                        participant.setReason(event.getReason());
                    }

                    eventBus.post(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));

                }

                // Status for a 'call' action is passed on unchanged; these async status events
                // continue to the checks below.
                if (event.getAction().equals("call")) {
                    eventBus.post(event);
                }
            }
        }

        // When a session extension is known for the call uid, the extension is mapped to that uid;
        // then the call is added or updated in the presence store and the event passed on without
        // returning.
        if(message instanceof CallRecordEvent) {
            CallRecordEvent event = (CallRecordEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getEvent());
// put sesion id and call uid in map
            String ext = (String) App.getInstance().presenceStore.getSessionExtensions().get(event.getUid());
            AppLogger.debug(TAG, "ext="+ext);
            if (!TextUtils.isEmpty(ext)) {
                App.getInstance().presenceStore.getCallIds().put(ext, event.getUid());
            }

            AppLogger.debug(TAG, "callsManager.getCallIds="+App.getInstance().presenceStore.getCallIds());


            Call updatedCallInstance = event.toCall();
            // put or update the list of active calls
            App.getInstance().presenceStore.addOrUpdateCall(updatedCallInstance);

            AppLogger.debug(TAG, "calls ATM: "+ App.getInstance().presenceStore.getCalls().size());

            eventBus.post(event);
        }

        // An updated call refreshes the ongoing-call notification for the matching pjsua call:
        // through the call's SIP Call-ID when known, otherwise through the SIP-Call-ID-to-uid map
        // filled from INVITE headers. A PJSIP error skips the notification but the event is still
        // posted.
        if(message instanceof CallUpdatedEvent) {
            CallUpdatedEvent event = (CallUpdatedEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getEventName());
            // put sesion id and call uid in map
            App.getInstance().presenceStore.getCallIds().put(event.getNumber(), event.getUid());

            App.getInstance().presenceStore.updateCall(event);


            try {
                Call call = App.getInstance().presenceStore.getCallByUid(event.getUid());
                List<CallInfo> pjsuaCalls = this.getCalls();

                AppLogger.warn(TAG,"UpdatedCall:: "+call);
                AppLogger.warn(TAG,"PJSUACALLS:: "+pjsuaCalls);
                AppLogger.warn(TAG,"getSipCallIdsToUid:: "+ App.getInstance().presenceStore.getSipCallIdsToUid().entrySet());

                if(call != null && call.getSipCallId() != null){
                    for (CallInfo info : pjsuaCalls) {
                        if (Objects.equals(info.getCallId(), call.getSipCallId())) {
                            NotificationHelper.getInstance(this).showOngoingCallNotification(info);
                            break;
                        }
                    }
                }else {
                    // The first map entry whose uid matches the event gives the SIP Call-ID to
                    // look for among pjsua calls.
                    for(Map.Entry<String, String> entry : App.getInstance().presenceStore.getSipCallIdsToUid().entrySet()) {
                        if (Objects.equals(entry.getValue(), event.getUid())) {
                            for (CallInfo info : pjsuaCalls) {
                                if (Objects.equals(info.getCallId(), entry.getKey())) {
                                    NotificationHelper.getInstance(this).showOngoingCallNotification(info);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (PjSipException ex) {
            }

            eventBus.post(event);
        }

        if(message instanceof CallStateEvent) {
            CallStateEvent event = (CallStateEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getEvent());

            // A finished call is removed from the calls map by value equality with the call built
            // from the event.
            if(event.getEvent().equals("event_call_finished")) {
                Call call = event.toCall();

                App.getInstance().presenceStore.getCalls().values().remove(call);
                AppLogger.debug(TAG, "calls ATM: "+ App.getInstance().presenceStore.getCalls().size());

            }

            eventBus.post(event);

        }

        if(message instanceof ConferenceParticipantEvent) {
            ConferenceParticipantEvent event = (ConferenceParticipantEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent: " + event);
            // The event names its conference by uid; the store keys participants by the conference number.
            com.zenvavan.glocomgo.pw.model.Conference eventConference = App.getInstance().contactsStore.getConferenceById(event.getUid());
            String conferenceNumber = eventConference != null ? eventConference.getNumber() : null;

            // Unknown conference, reload the calls
            if (App.getInstance().contactsStore.getConferenceByNumber(conferenceNumber) == null) {
                fetchCalls();
            }

            // Someone joined
            if (event.getEvent().equals("event_conf_join")) {
                // Join and leave build a participant from the event; mute and talking update by
                // the event's number. All use the number found for the uid, which is null for an
                // unknown conference.
                com.zenvavan.glocomgo.pw.model.Conference.Participant participant = com.zenvavan.glocomgo.pw.model.Conference.Participant.fromEvent(event);

                App.getInstance().contactsStore.addParticipant(conferenceNumber, participant);
            }


            // Someone left
            if (event.getEvent().equals("event_conf_leave")) {
                com.zenvavan.glocomgo.pw.model.Conference.Participant participant = com.zenvavan.glocomgo.pw.model.Conference.Participant.fromEvent(event);

                App.getInstance().contactsStore.removeParticipant(conferenceNumber, participant);
            }

            // Someone muted
            if (event.getEvent().equals("event_conf_mute")) {

                App.getInstance().contactsStore.setParticipantMuted(conferenceNumber, event.getNumber(), event.isMuted());
            }

            // Someone talking
            if (event.getEvent().equals("event_conf_talking")) {

                App.getInstance().contactsStore.setParticipantTalking(conferenceNumber, event.getNumber(), event.isTalking());
            }

            eventBus.post(event);
        }


        // initialized is true only after onDestroy, so everything below is skipped for a destroyed
        // service.
        if (initialized) {
            AppLogger.warn(TAG, "PwService destroyed, not handling event");
            return;
        }

        // Local events from postEvent: a failed callback is reposted unchanged.
        if (message instanceof PwEvents.CallbackFailed) {

            eventBus.post(message);
            return;
        }

        if (message instanceof PwEvents.Reload) {
            this.fetchEnhancedServices();

            return;
        }

        if (message instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent event = (PwEvents.BlockCallerIdEvent) message;
            // These two compare their enabled text with 'on', and only for the user's own
            // extension.
            if (event.extension.equals(App.getInstance().profile.getExtension())) {

                App.getInstance().dashboard.setCallerIdBlocked(event.enabled.equals("on"));

                eventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }

            return;
        }

        if (message instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent event = (PwEvents.CallForwardingEvent) message;
            if (event.extension.equals(App.getInstance().profile.getExtension())) {

                App.getInstance().dashboard.setCallForwardingEnabled(event.enabled.equals("on"));
                eventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }

            return;
        }

        // commit writes appQuit synchronously, so the network receiver sees it at once and stops
        // reconnecting; the logged-out notification is shown and LogoutEvent posted.
        if (message instanceof PwEvents.LogoutRequest) {

            NotificationHelper.getInstance(this).showLoggedOutNotification();
            prefs.edit().putBoolean("appQuit", true).commit();
            eventBus.post(new LogoutEvent());

            return;
        }

        if (message instanceof PwEvents.VoicemailWaiting) {
            this.getVoicemailList();

            return;
        }

        // A lost connection is retried at once when a network is available and the user has not
        // logged out, and ReconnectingEvent is posted.
        if (message instanceof PwEvents.PwDisconnected) {
            AppLogger.info(TAG, "connection available: " + App.getInstance().isNetworkAvailable());
            if (App.getInstance().isNetworkAvailable()) {
                if (!App.getInstance().profile.isLoggedOut()) {
                    this.connect();
                    eventBus.post(new ReconnectingEvent());
                }
            }

            return;
        }

        // A new own avatar updates the profile and rebuilds group icons; another user's avatar
        // updates the in-memory extension, which must be present in extensionsByNumber, and posts
        // AvatarsDownloaded.
        if (message instanceof AvatarChangeEvent) {
            AvatarChangeEvent event = (AvatarChangeEvent) message;

            if (Objects.equals(App.getInstance().profile.getExtension(), event.getFrom())) {
                App.getInstance().profile.setAvatarFileName(event.getFileName()).save();

                GroupChatIconUtils.INSTANCE.onCurrentUserAvatarChanged(
                        App.getInstance().getApplicationContext(),
                        App.roomDb.getPresenceDao(),
                        App.getInstance().profile.getUserId(),
                        App.getInstance().profile
                );
                eventBus.post(event);
            } else {
                App.getInstance().extensionsByNumber.get(event.getFrom()).setAvatar(event.getFileName());

                eventBus.post(new PwEvents.AvatarsDownloaded());
            }

            return;
        }

        // A PBX reload refetches extensions, enhanced services and the dashboard.
        if (message instanceof PbxReloadEvent) {
            this.fetchExtensions();
            this.fetchEnhancedServices();
            this.fetchDashboardData();
            return;
        }

        if (message instanceof MobilePhonesChangedEvent) {
            MobilePhonesChangedEvent event = (MobilePhonesChangedEvent) message;
            AppLogger.debug(TAG, "MobilePhonesChangedEvent: " + event);
            AppLogger.debug(TAG, "profileExtension: " + App.getInstance().profile.getExtension());

            // The user's own phone list is rebuilt from the first entry of each map; there is no
            // return, so later checks still run.
            if (event.getFrom().equals(App.getInstance().profile.getExtension())) {
                // Store them
                List<PhoneNumber> phones = new ArrayList<>();

                for (Map<String, String> ph : event.getPhones()) {
                    Map.Entry<String, String> phone = ph.entrySet().iterator().next();
                    String pn = phone.getKey();
                    String phoneType = phone.getValue();
                    PhoneNumber pn2 = new PhoneNumber(pn, phoneType);

                    phones.add(pn2);
                }

                this.updateCallbackPhones(phones);
            }

        }

        // Chat events are handled only while chat is enabled; with chat disabled they pass through
        // and are posted unchanged at the end.
        if (!App.getInstance().profile.isDisableChat()) {

            // Each chat event type goes to one ChatSyncManager method; some also post a PwEvents
            // event first.
            if (message instanceof SessionCreatedEvent) {

                ChatSyncManager.getInstance().onChatSessionCreated((SessionCreatedEvent) message);
                return;
            }

            if (message instanceof GroupCreatedEvent) {

                ChatSyncManager.getInstance().storeNewGroup((GroupCreatedEvent) message);
                return;
            }

            if (message instanceof GroupRenamedEvent) {

                ChatSyncManager.getInstance().processGroupRenamed((GroupRenamedEvent) message, false);
                return;
            }

            if (message instanceof ParticipantLeftEvent) {

                ParticipantLeftEvent event = (ParticipantLeftEvent) message;
                eventBus.post(new PwEvents.ChatParticipantLeft(event.getSessionId(), event.getParticipant()));

                ChatSyncManager.getInstance().handleParticipantLeft(event);
                return;
            }

            if (message instanceof ParticipantKickedEvent) {

                ParticipantKickedEvent event = (ParticipantKickedEvent) message;
                eventBus.post(new PwEvents.ChatParticipantKicked(event.getSessionId(), event.getParticipant()));

                ChatSyncManager.getInstance().onParticipantKicked(event);
                return;
            }

            if (message instanceof SessionsListEvent) {

                SessionsListEvent event = (SessionsListEvent) message;
                eventBus.post(new PwEvents.ChatSessionsDeleted(event.getSessions()));

                ChatSyncManager.getInstance().onChatsRemoved(event);
                return;
            }

            if (message instanceof SessionMutedEvent) {

                SessionMutedEvent event = (SessionMutedEvent) message;
                ChatSyncManager.getInstance().onMessageRead(event);
                return;
            }

            if (message instanceof SessionTimestampEvent) {

                SessionTimestampEvent event = (SessionTimestampEvent) message;
                ChatSyncManager.getInstance().setSessionPinnedAt(event.getSessionId(), event.getTimestamp());
                eventBus.post(new PwEvents.ChatSessionsPinChanged(event.getSessionId(), event.getTimestamp()));
                return;
            }

            if (message instanceof SessionRefEvent) {

                SessionRefEvent event = (SessionRefEvent) message;
                ChatSyncManager.getInstance().setSessionPinnedAt(event.getSessionId(), 0L);
                eventBus.post(new PwEvents.ChatSessionsPinChanged(event.getSessionId(), 0L));

                return;
            }

            if (message instanceof MessageIdsEvent) {

                MessageIdsEvent event = (MessageIdsEvent) message;
                ChatSyncManager.getInstance().fetchMessagesAck(event, false);
                return;
            }

            if (message instanceof MessagePinnedEvent) {

                MessagePinnedEvent event = (MessagePinnedEvent) message;
                ChatSyncManager.getInstance().dispatchDelivered(event);
                return;
            }

            if (message instanceof MessageUnpinnedEvent) {

                MessageUnpinnedEvent event = (MessageUnpinnedEvent) message;
                ChatSyncManager.getInstance().onReadEvent(event);
                return;
            }

            if (message instanceof SessionIdEvent) {

                SessionIdEvent event = (SessionIdEvent) message;
                ChatSyncManager.getInstance().onChatCleared(event);
                return;
            }

            if (message instanceof MessageReceivedEvent) {

                MessageReceivedEvent event = (MessageReceivedEvent) message;
                // New messages are processed asynchronously with the chat and event DAOs and the
                // user id.
                event.processAsync(false, App.getInstance().getDatabase().getChatDao(), App.getInstance().getDatabase().getPwEventDao(), App.getInstance().profile.getUserId());
                return;
            }

            if (message instanceof ChatDeliveredEvent) {

                ChatDeliveredEvent event = (ChatDeliveredEvent) message;
                ChatSyncManager.getInstance().deleteMessage(event);
                return;
            }

            if (message instanceof ChatListDeliveredEvent) {
                ChatListDeliveredEvent event = (ChatListDeliveredEvent) message;
                ChatSyncManager.getInstance().removeMessages(event);
                return;
            }

            if (message instanceof ChatSentEvent) {

                ChatSentEvent event = (ChatSentEvent) message;
                ChatSyncManager.getInstance().handleSeenSync(event);
                return;
            }

            if (message instanceof ChatSeenEvent) {

                ChatSeenEvent event = (ChatSeenEvent) message;
                ChatSyncManager.getInstance().handleGroupRenamed(event);
                return;
            }

            if (message instanceof TypingEvent) {

                TypingEvent event = (TypingEvent) message;
                // Typing is recorded only when both session and user ids are present.
                if (event.getSessionId() != null && event.getUserId() != null) {
                    ChatSyncManager.getInstance().syncState.userTyping(event.getSessionId(), event.getUserId());
                }
                return;
            }

            if (message instanceof CarbonCopyEvent) {

                CarbonCopyEvent event = (CarbonCopyEvent) message;
                ChatSyncManager.getInstance().storeSentMessage(event);
                return;
            }

            if (message instanceof CarbonSeenEvent) {

                CarbonSeenEvent event = (CarbonSeenEvent) message;
                ChatSyncManager.getInstance().markSeen(event, false);
                return;
            }

            if (message instanceof ParticipantJoinedEvent) {

                ParticipantJoinedEvent event = (ParticipantJoinedEvent) message;
                ChatSyncManager.getInstance().handleParticipantsJoined(event);
                return;
            }

            if (message instanceof ParticipantAddedEvent) {

                ParticipantAddedEvent event = (ParticipantAddedEvent) message;
                ChatSyncManager.getInstance().fetchSingleSession(event, false);
                return;
            }

            if (message instanceof SessionUnreadEvent) {

                SessionUnreadEvent event = (SessionUnreadEvent) message;
                ChatSyncManager.getInstance().markSessionRead(event);
                return;
            }

            if (message instanceof AdminAssignedEvent) {

                AdminAssignedEvent event = (AdminAssignedEvent) message;
                ChatSyncManager.getInstance().dispatchEvent(event);
                return;
            }

            if (message instanceof FeaturesEvent) {

                FeaturesEvent event = (FeaturesEvent) message;
                ChatSyncManager.getInstance().syncFeatures(event);
                return;
            }

            if (message instanceof FeatureUpdatedEvent) {

                FeatureUpdatedEvent event = (FeatureUpdatedEvent) message;
                ChatSyncManager.getInstance().syncReadPosition(event);
                return;
            }
        }

        // All SMS events go to the disk IO executor because processing writes to the database.
        if (message instanceof BaseSMSEvent) {
            App.getInstance().getExecutors().diskIO().execute(() -> dispatchEvent(message));
            return;
        }

        if (message instanceof ExtensionPresenceEvent) {
            ExtensionPresence event = ((ExtensionPresenceEvent) message).getInfo();

            // Own presence updates the profile and the presence map; other extensions update only
            // the map. A null info is ignored.
            if (event != null && event.getExtension().equals(App.getInstance().profile.getExtension())) {
                App.getInstance().profile.setPresenceStatusCode(event.getStatusCode()).setPresenceStatusMessage(event.getStatusMessage()).setPresenceMobileStatus(event.getMobileStatus()).setPresenceOnlineStatus(event.getOnlineStatus()).setPresenceStatusIcon(event.getStatusIcon()).setPresenceDesktopStatus(event.getDesktopStatus()).save();

                App.getInstance().presenceByNumber.put(event.getExtension(), event);


                eventBus.post(new PwEvents.MyExtensionPresenceUpdated());
            } else if (event != null) {
                App.getInstance().presenceByNumber.put(event.getExtension(), event);

                eventBus.post(new PwEvents.ExtensionPresenceUpdated(event.getExtension()));
            }
            return;
        }

        // A chat connection state event restarts chat sync.
        if (message instanceof ConnectionStateEvent) {
            ConnectionStateEvent event = (ConnectionStateEvent) message;
            startChatSync();
            return;
        }

        if (message instanceof CallRecordingStatusEvent) {
            CallRecordingStatusEvent event = (CallRecordingStatusEvent) message;
            // Recording status updates the stored call found by uid and posts its new state;
            // unknown or empty uids are ignored.
            if (event != null) {
                String callDivUid = event.getUid();
                if (callDivUid != null && callDivUid.length() > 0) {
                    Call call = App.getInstance().presenceStore.getCallByUid(callDivUid);
                    if (call != null) {
                        call.setRecordingState(event.getState());
                        sendRecordingStateEvent(call);

                    }
                }
            }
            return;
        }

        // A new history item moves the recents sync timestamp to the call's date and is stored on
        // the network IO executor.
        if (message instanceof CallEvent) {
            CallEvent event = (CallEvent) message;
            event.releaseCall();

            App.getInstance().profile.setRecentsSyncTimestamp(event.getCall().getDate());

            App.getInstance().getExecutors().networkIO().execute(() -> {
                handleCallEvent(event);
            });
            return;
        }

        // History cleared: the timestamp arrives in seconds and is converted to milliseconds
        // before use.
        if (message instanceof TimestampEvent) {
            TimestampEvent event = (TimestampEvent) message;
            event.convertSecondsToMillis();

            App.getInstance().profile.setRecentsSyncTimestamp(event.getTimestamp());

            App.getInstance().getExecutors().networkIO().execute(() -> {
                handleCallRecordEvent(event);
            });
            return;
        }

        // The missed-call count is saved and shown; 0 also cancels missed-call notifications.
        if (message instanceof MessageCountEvent) {
            int unreadMessages = ((MessageCountEvent) message).getCount();
            App.getInstance().profile.setMissedCallCount(unreadMessages).save();
            if (unreadMessages==0) {
                NotificationHelper.getInstance(getBaseContext()).cancelMissedCallNotifications();
            }
            eventBus.post(new PwEvents.RenderMissedCallCount(unreadMessages));
            return;
        }

        // Events not returned from above are posted on EventBus for subscribers.
        eventBus.post(message);
    }
    private int lastSipState = -1;

    /**
     * Returns a copy of the default list, built on first use, so callers can reorder it freely.
     */
    public List<CodecPriorityActivity.CodecEntry> getAudioCodecs() {
        if (audioCodecs == null) {
            setupAudioCodecs();
        }

        return new ArrayList<>(audioCodecs);
    }

    /**
     * Clears busy so the chat fetch job can start again after reconnecting.
     */
    @Override
    public void onDisconnected(boolean manual, Throwable e) {
        Logger.debug(TAG, "onPwDisconnected manualDisconnect=" + manual + " error=" + e);
        busy = false;
    }

    /**
     * Current state of a pjsua call.
     */
    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    /**
     * Entry point for a batch of action responses. A server whose PBX major version is below 7
     * logs the user out and nothing is processed. Otherwise the actions are applied, group avatars
     * recreated, settings refreshed, caller ID numbers fetched, the push key uploaded and chat
     * credentials refreshed, in that order.
     */
    @Override
    public void onMessages(List<JsonObject> messages) {
        if (!isVersionAtLeastSeven()) {
            App.getInstance().logOut(null);
            return;
        }

        handleActions(messages);
        GroupChatIconUtils.INSTANCE.recreateAllAvatars(App.getInstance().getApplicationContext(),
                App.getInstance().roomDb.getPresenceDao(), App.getInstance().profile);
        App.getInstance().settingsManagerQ.refresh();
        fetchCallerIdNumbers();
        uploadPublicKey();
        App.getInstance().pjsipManager.refreshChatCredentials();
    }

    /**
     * SRTP state of a call.
     */
    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry.getLifecycle();
    }

    /**
     * Copy of the legacy codec list, built on first use.
     */
    public List<CodecPriorityActivity.CodecEntry> getLegacyCodecs() {
        if (codecPriorities == null) {
            setupLegacyCodecs();
        }

        return new ArrayList<>(codecPriorities);
    }

    /**
     * The live statistics map keyed by SIP Call-ID; the stats timer keeps adding to it.
     */
    public Map<String, ShapeLayer> getRemoteContacts() {
        return callStatsByCallId;
    }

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
        return pjsua != null ? pjsua.callGetCount() : 0;
    }

    public void registerCallStateListener(CallInfoListener listener) {
        Logger.debug(TAG, "registerCallStateListener");
        if (listeners.contains(listener))
            Logger.warn(TAG, "CallStateListener already registered");
        else
            listeners.add(listener);
    }

    public void reinviteCall(int callId) throws PjSipException {
        Logger.debug(TAG, "reinviteCall callId=" + callId);
        pjsua.callReinvite(callId);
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
                    if (lastState != activeNetwork.getType()) {
                        lastState = activeNetwork.getType();
                        if (!App.getInstance().profile.isLoggedOut() && !prefs.getBoolean("appQuit", false)) {
                            Logger.debug("TAG", "onReceive:Create and connect network changed");
                            connect();
                        }

                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            updateNetworkType.setMobile();
                        } else updateNetworkType.setWifi();
                        eventBus.post(updateNetworkType);

                    }
                } else {
                    lastState = -1;
                    App.getInstance().settingsManagerQ
                            .updateStatus(false, 0, "Network not available");


                    if (apiClient != null) {
                        apiClient.disconnect(new PwConnection.StopCallback() {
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

    int getNetworkType2() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else {
            return -1;
        }

    }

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
        retryCount = newBitrate;

        eventBus.post(new BitrateChangedEvent(newBitrate));
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.debug(TAG, "onCallCompletedElsewhere callId=" + callId);

        completedElsewhereCallId = callId;
    }

    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.debug(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.warn("TEMPORARY_NAME", "onCallState callId=" + callId + " callInfo=" + callInfo);
        String ext = AppUtils.toDisplayNumber(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.debug(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            App.getInstance().presenceStore.getCallExtensions().put(callInfo.getCallId(), ext
            );
        }

        Logger.debug(TAG, "informing " + listeners.size() + " listeners..");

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
            startCallStatsCollecting(callInfo);
            NotificationHelper.getInstance(this).showOngoingCallNotification(callInfo);
            EventBus.getDefault().post(new CallStateChangedEvent());
        } else if (callInfo.getInvState() == 6) {
            App.getInstance().presenceStore.getIncomingCalls().remove(callInfo.getCallId());
            Logger.debug(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId2 = -1;

            if (callInfo.getId() == lastRecorderState) {
                CallAudioRouter.getInstance(this).stopRingAndUnfocus();
                lastRecorderState = -1;
            }
            if (recorderId > -1) {
                executor2.execute(this::destroyRecorder);
            }

            inCallMode = false;

            try {
                if (countActiveCalls() == 0) {
                    CallAudioRouter.getInstance(this).unsetAudioInCall();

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
            List<CallInfo> activeCalls = getCalls();

            boolean incoming = false;
            for (CallInfo ai : activeCalls) {

                boolean atx = App.getInstance().presenceStore.getIncomingCalls().get(ai.getCallId()) != null;

                if (callInfo.isIncoming() || (callInfo.isEarly() && atx)) {
                    incoming = true;
                }
            }
            if (!incoming) {
                avatarStore.stopRing();
            }

        } catch (PjSipException e) {
            e.printStackTrace();
        }

    }


    public static class CallEndedEvent {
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
        App.getInstance().pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lastState = getNetworkType2();
        registerNetworkReceiver();
        eventBus.register(this);

        NotificationHelper.getInstance(this).createNotificationChannels();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        activeCallId = getNetworkType();
        registerConnectivityChangeReceiver();

        avatarStore = CallAudioRouter.getInstance(this);
        avatarStore.startBluetoothMonitoring();

        this.setupAudioCodecs();

        this.setupLegacyCodecs();

        executor2 = App.getInstance().getExecutor();
        App.getInstance().startPjsip();
        pjsua = App.getInstance().getPjsua();
        accountManager = new PjsuaMultipleAccountsManager(pjsua);
        executor2.execute(this::startSipAndAccount);

        boolean hasPhoneStatePermission = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (hasPhoneStatePermission && telephonyManager != null) {
            phoneStateListener = new CallPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        lifecycleRegistry.onServicePreSuperOnCreate();
        lifecycleRegistry.onServicePreSuperOnStart();

        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(ChatFileWorkerManager.WORKER_TAG).observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> chatFileWorkerInfos) {
                boolean active = false;
                if (chatFileWorkerInfos != null) {
                    for (WorkInfo workInfo : chatFileWorkerInfos) {
                        if (workInfo.getState() != null && workInfo.getState().equals(WorkInfo.State.RUNNING)) {
                            active = true;
                            break;
                        }
                    }
                }
                ChatFileWorkerManager.getInstance().setActive(active);
            }
        });

        jsonClient = new VolumeKeyObserver(this, new Handler());
        App.getInstance().pjsipManager.getChatController().addStateListener(cache);

    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        initialized = true;
        lifecycleRegistry.onServicePreSuperOnDestroy();
        eventBus.unregister(this);
        App.getInstance().pwService = null;
        CallAudioRouter.getInstance(this).stopRing();
        CallAudioRouter.getInstance(this).unsetAudioInCall();

        if (apiClient != null)
            apiClient.disconnect(new PwConnection.StopCallback() {
                @Override
                public void onStopped() {
                    busy = false;
                    if (App.getInstance().settingsManagerQ != null) {
                        App.getInstance().settingsManagerQ.updateStatus(false, -1, "Service destroyed");
                    }
                    Logger.debug(TAG, "PwConnection destroyed");
                }
            });

        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Logger.warn(TAG, "networkBroadcastReceiver not registered");
        }

        boolean hasPhoneStatePermission = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (hasPhoneStatePermission && telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        NotificationHelper.getInstance(this).cancelOngoingCalls();

        unregisterConnectivityChangeReceiver();

        App.getInstance().settingsManagerQ.postStatus(false, 0, getString(R.string.network_disconnected));

        if(avatarStore != null) {
            avatarStore.stop();
        }

        executor2.execute(this::destroyPjsua);

        App.getInstance().pjsipManager.flushChatController();
        App.getInstance().pjsipManager.getChatController().removeStateListener(cache);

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
    public void onEvent(FetchedSmsEvents event) {
        if (event.getEventIds() == null || event.getEventIds().isEmpty()) {
            return;
        }

        Logger.debug(TAG, "onEvent SmsFetchProcessedEvent");
        ApiRequest apiRequest = new ApiRequest("cmd_sms_ack");
        apiRequest.getBody().addProperty("actionid", "ACTION_ACK");
        apiRequest.setActionId("ACTION_ACK");

        JsonElement ids = App.getInstance().gson.toJsonTree(event.getEventIds(),
                new TypeToken<List<Integer>>() {
                }.getType());
        if (!ids.isJsonArray()) {
            return;
        }
        apiRequest.getBody().add("event_ids", ids.getAsJsonArray());

        if (event.getServerIds() != null && !event.getServerIds().isEmpty()) {
            JsonElement messageIds = App.getInstance().gson.toJsonTree(event.getServerIds(),
                    new TypeToken<List<Integer>>() {
                    }
                            .getType());
            if (messageIds.isJsonArray()) {
                apiRequest.getBody().add("message_ids", messageIds.getAsJsonArray());
            }
        }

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

        boolean ignoreCalls = settings.getBoolean("IGNORE_INCOMING_CALLS", false);
        if (ignoreCalls) {
            return;
        }

        String ext = AppUtils.toDisplayNumber(callInfo.getRemoteInfo());
        String suid = extractValue(rxDataInfo, glocomIdHeader);

        if(!TextUtils.isEmpty(suid))
        {
            App.getInstance().presenceStore.getGlocomIdsByExtension().put(ext, suid);
            App.getInstance().presenceStore.getSipCallIdsToUid().put(callInfo.getCallId(), suid);
        }

        App.getInstance().presenceStore.getIncomingCalls().put(callInfo.getCallId(), callInfo.getRemoteInfo());


        int[] cs = pjsua.enumCalls();

        Logger.debug(TAG, "existing calls count: " + cs.length);

        if (rxDataInfo.contains(answerAfterHeader) && cs.length == 1) {
            Logger.debug(TAG, "Analytics don't register auto answer events");
            Logger.debug(TAG, "Answering call automatically...");

            App.getInstance().acquireLocks();

            try {
                pjsua.answerCall(callId, 200);
                CallAudioRouter.getInstance(this).setAudioInCall();

                Intent intent = OngoingCallActivity.createShowCallIntent(this, callId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            int callCount = getCallsCount();

            if (callCount == 1 && !isPhoneInCall()) {
                CallAudioRouter.getInstance(this).startRing("");
            } else {

                if (callCount > 1 && !App.getInstance().prefs.getBoolean("CALL_WAITING_ENABLED", true)) {
                    try {
                        // 486 Busy Here
                        pjsua.answerCall(callId, 486);
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                CallAudioRouter.getInstance(this).playInCallTone(1);
            }

            startActivity(IncomingCallActivity.createIntent(this, callId));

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

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.debug(TAG, "onRegState: accountId=" + accountId + " regInfo=" + regInfo);
        if (settings == ServerSyncMode.NORMAL) {
            if (regInfo.getCbParam().getCode() == 200) {
                Logger.debug(TAG, "onRegState: status code 200 for " + accountId);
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
        if (!App.getInstance().profile.isLoggedOut()) {
            Logger.debug(TAG, "onStartCommand:Create and connect app is connected");
            connect();
        }

        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        boolean sipNoOpered = App.getInstance().isMobileConnected() && !sipOverMobile;
        if (sipNoOpered) {
            Logger.warn(TAG, "SIP disabled on mobile data, no-op");
            App.getInstance().settingsManager.updateSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));

        } else {

            executor.execute(() -> addAccountIfMissing());

        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind");
        return bound;
    }

    public void fetchChatParticipants(String sessionId, ParticipantsCallback callback) {
        ApiRequest apiRequest = new ApiRequest("chat_action_participants");

        apiRequest.getBody().addProperty("actionid", "CP_" + sessionId);
        apiRequest.getBody().addProperty("session_id", sessionId);

        apiRequest.setActionId("CP_" + sessionId);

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
        if (calls.length > 0) {
            reinviteCall(calls[0]);
        }
    }

    public void restartPjsua(boolean force) {
        Logger.debug(TAG, "restartPjsua force=" + force);
        if (!force && pjsua.callGetCount() != 0) {
            Logger.warn(TAG, "Not restarting pjsua, there are groupActive calls");
            return;
        }
        if (force) {
            NotificationHelper.getInstance(this).cancelLoggedOutNotification();
        }
        executor.execute(() -> restartSip());
    }

    public void retryRegisterIfNeeded(String from) {
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        Logger.debug(TAG, "retryRegisterIfNeeded from=" + from + " sipovermobile:" + sipOverMobile
                + " isMobile:" + App.getInstance().isMobileConnected());
        executor.execute(() -> retryRegisterIfNeeded(sipOverMobile));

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
        activeCallId2 = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    /**
     * The call the ongoing-call screen shows; it is re-invited after an IP change, like a call
     * re-invited by reinviteCall.
     */
    public void setCurrentCallId(int callId) {
        activeCallId2 = callId;
    }

    /**
     * Hangs up every call pjsua knows. With force, a call that cannot be hung up does not stop
     * the others from being hung up.
     */
    public void hangupAll(boolean force) {
        Logger.debug(TAG, "hangupAll force=" + force);
        for (int callId : pjsua.enumCalls()) {
            try {
                hangupCall(callId);
            } catch (PjSipException e) {
                Logger.warn(TAG, "hangupAll: could not hang up call " + callId + ": " + e);
                if (!force) {
                    return;
                }
            }
        }
    }

    public void postEvent(Object event) {
        onMessage(event);
    }

    public boolean isPhoneInCall() {
        boolean hasPermission = PermissionUtils.hasPermission(App.getInstance().getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        if (!hasPermission) {
            return false;
        }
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
        if (activeCallsCount > 0) {
            //put on hold all existing calls
            holdCallsExcept(callId);
        }
        Logger.debug(TAG, "Analytics: callIncomingEvent");
        App.getInstance().pjsipManager.getAnalyticsTracker().callIncoming();
        pjsua.answerCall(callId, 200);


        CallAudioRouter.getInstance(this).setAudioInCall();

    }

    public void holdCallsExcept(final int callId) throws PjSipException {
        Logger.debug(TAG, "holdCallsExcept callId=" + callId);
        // first put on hold all active calls (besides current call)
        int[] callIds = pjsua.enumCalls();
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
        requestCallback(data.number);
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
        request.getBody().addProperty("data", encodeAvatarBase64(event.getAvatarUri()));
        request.getBody().addProperty("format", "jpg");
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
        request.getBody().addProperty("data", "");
        request.getBody().addProperty("format", PwEvents.ResetAvatar.resetAvatarAction);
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
        JsonArray arrayList = new JsonArray();
        for (CallbackPhoneNumber number : event.phoneNumbers) {
            String numberNumber = number.getPhoneNumber();
            if (App.getInstance().profile.isAllowE164()) {
                numberNumber = PhoneNumberUtils2.formatNumber(number.getPhoneNumber(), App.getInstance().profile.getCountryCode());
            }
            JsonObject pair = new JsonObject();
            pair.addProperty(numberNumber, number.getLabel());

            arrayList.add(pair);
        }

        ApiRequest request = new ApiRequest("cmd_set_mobile_phones");
        request.getBody().add("phones", arrayList);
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
        if (!stopAllEvents) return;
        ApiRequest request = new ApiRequest("cmd_start_stop_events");
        request.getBody().addProperty("start", stopAllEvents ? 0 : 1);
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
        if (event.blockAnonymous) {
            request.getBody().addProperty("block", 2);
        } else {
            request.getBody().addProperty("block", event.enabled ? 1 : 0);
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
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_GET_CALL_FORWARDING_STATUS error: " + t);
            }

            @Override
            public void onResult(CallForwardingStatusResponse response) {
                Logger.debug(TAG, "ACTION_GET_CALL_FORWARDING_STATUS response: " + response);
                EventBus.getDefault().post(response);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SetCallForwardingEnabled event) {
        if (event.enabled) {
            App.getInstance().pjsipManager.getAnalyticsTracker().callForwardingUpdated();
        }

        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest request = new ApiRequest("cmd_call_forwarding");
        request.getBody().addProperty("on", event.enabled ? 1 : 0);
        if (!TextUtils.isEmpty(event.forwardingNumber)) {
            request.getBody().addProperty("cf_number", event.forwardingNumber);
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
    BroadcastReceiver receiver;
    SharedPreferences preferences;
    /**
     * This is resolved when the service object is constructed, so App.getInstance().pjsipManager
     * must already be set by then.
     */
    private com.zenvavan.glocomgo.ApiComponents pwRepository = App.getInstance().pjsipManager.getPwRepository();

    private int previousState = -1;
    private int pendingState = -1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceStartEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        PwService.moveToStartedState(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchDashboardData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("start_conf");
        apiRequest.getBody().addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        apiRequest.getBody().addProperty("device", 3);
        apiRequest.getBody().addProperty("number", event.getCallUid());

        String dynamicId = event.getDynamicConferenceId();
        if (dynamicId != null) {
            apiRequest.getBody().addProperty("dynamic-meetme", 1);
            apiRequest.getBody().addProperty("join-dynamic-meetme-id", dynamicId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynamicId);
        }

        JsonArray numbers = new JsonArray();
        for (String number : event.getParticipantNumbers()) {
            numbers.add(number);
        }

        apiRequest.getBody().add("numbers", numbers);
        apiRequest.setActionId("ACTION_JOIN_CONFERENCE");

        apiClient.createTypedRequest(apiRequest, JsonObject.class).execute(new PwCommand.ResponseListener<JsonObject>() {
            @Override
            public void onResult(JsonObject result) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("kick");
        apiRequest.getBody().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        apiRequest.getBody().addProperty("bridge_uid", event.getSessionId());
        apiRequest.getBody().addProperty("participant_uid", event.getParticipantNumber());
        apiRequest.setActionId("ACTION_KICK_PARTICIPANT");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("mute");
        apiRequest.getBody().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        apiRequest.getBody().addProperty("bridge_uid", event.getSessionId());
        apiRequest.getBody().addProperty("participant_uid", event.getParticipantNumber());
        apiRequest.getBody().addProperty("mute", event.isMuted() ? "1" : "0");
        apiRequest.setActionId("ACTION_MUTE_PARTICIPANT");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + result);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall event) {
        Logger.d(TAG, "onEvent " + event);
        ApiRequest apiRequest = new ApiRequest("add_into_call");
        apiRequest.getBody().addProperty("actionid", "ACTION_ADD_TO_CALL");
        apiRequest.getBody().addProperty("call_id", event.getCallUid());
        JsonArray numberArray = new JsonArray();
        for (String number : event.getParticipantNumbers()) {
            numberArray.add(PhoneNumberUtils2.formatNumber(number));
        }
        apiRequest.getBody().add("numbers", numberArray);
        apiRequest.setActionId("ACTION_ADD_TO_CALL");
        Logger.d(TAG, "ACTION_ADD_TO_CALL pwAction: " + apiRequest);

        apiClient.createTypedRequest(apiRequest, AddToCallResponse.class).execute(new PwCommand.ResponseListener<AddToCallResponse>() {
            @Override
            public void onResult(AddToCallResponse result) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + result);
                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if (result.isSuccess()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(result.getConferenceNumber());
                } else {
                    event.setErrorMessage(result.getErrorMessage());
                    event.setErrorCode(result.getErrorCode());
                }

                eventBus.post(event);
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + error);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartSession event) {
        Logger.d(TAG, "onEvent" + event);
        Logger.d(TAG, "The request to create session has been sent");

        ApiRequest apiRequest = new ApiRequest("chat_action_create_session");
        apiRequest.getBody().addProperty("actionid", "ACTION_START_SESSION");
        apiRequest.getBody().addProperty("remote", event.getSessionId());
        Logger.d(TAG, "pwAction=" + apiRequest);

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "onCompleted: ");
                if (result.isSuccess()) {
                    // the created session arrives later as an event
                    Logger.d(TAG, "Do nothing wait for events");
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartGroupSession event) {
        String groupName = event.getName();
        List<String> numbers = event.getParticipantNumbers();
        JsonArray participants = new JsonArray();
        for (String number : numbers) {
            participants.add(number);
        }
        ApiRequest apiRequest = new ApiRequest("chat_action_create_group");
        apiRequest.getBody().addProperty("actionid", "ACTION_CREATE_GROUP");
        apiRequest.getBody().addProperty("name", groupName);
        apiRequest.getBody().add("participants", participants);
        apiRequest.setActionId("ACTION_CREATE_GROUP");
        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                if (result.isSuccess()) {
                    ChatSyncManager.getInstance().setActive(true);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RenameGroupSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_rename_group");
        request.getBody().addProperty("actionid", "ACTION_RENAME_GROUP");
        request.getBody().addProperty("session_id", event.getSessionId());
        request.getBody().addProperty("name", event.getName());
        request.setActionId("ACTION_RENAME_GROUP");

        apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LeaveChatSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest apiRequest = new ApiRequest("chat_action_leave_group");
        apiRequest.getBody().addProperty("actionid", "CHAT_ACTION_LEAVE_GROUP");
        apiRequest.getBody().addProperty("session_id", event.getSessionId());
        apiRequest.setActionId("CHAT_ACTION_LEAVE_GROUP");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickChatParticipant event) {
        Logger.d(TAG, "onEvent: " + event);
        ApiRequest apiRequest = new ApiRequest("chat_action_kick_participant");
        apiRequest.getBody().addProperty("actionid", "CHAT_ACTION_KICK_PARTICIPANT");
        apiRequest.getBody().addProperty("session_id", event.getSessionId());
        apiRequest.getBody().addProperty("participant", event.getParticipantNumber());
        apiRequest.setActionId("CHAT_ACTION_KICK_PARTICIPANT");

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                Logger.d(TAG, "onCompleted: ChatParticipantKick");
                if (!result.isSuccess()) {
                    // 1000: the server does not support this action
                    if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ChatParticipantKick");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteChatSession event) {
        Logger.d(TAG, "onEvent" + event);

        ApiRequest apiRequest = new ApiRequest("chat_action_sessions_delete");
        apiRequest.getBody().addProperty("actionid", "DELETE_SESS_" + event.getSessionId());
        JsonArray sessionsArray = new JsonArray(1);
        sessionsArray.add(event.getSessionId());
        apiRequest.getBody().add("sessions", sessionsArray);
        apiRequest.setActionId("DELETE_SESS_" + event.getSessionId());

        apiClient.createTypedRequest(apiRequest, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse result) {
                result.isSuccess();
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: ");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteChatSession event) {
        Logger.d(TAG, "Analytics: MuteChatSession");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatMuteConversation();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_mute");
        request.getBody().addProperty("actionid", "ACTION_MUTE");
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("muted", event.muted);
        request.setActionId("ACTION_MUTE");

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinChatSession event) {
        Logger.d(TAG, "Analytics: PinChatSession");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatPinConversation();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_session");
        request.getBody().addProperty("actionid", "ACTION_PIN_SESSION_" + event.sessionId);
        request.getBody().addProperty("session_id", event.sessionId);

        if (event.pinTime != null) {
            request.getBody().addProperty("timestamp", event.pinTime);
        }

        request.setActionId("ACTION_PIN_SESSION_" + event.sessionId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "PwEvents.PinChatSession" + " onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatSession event) {
        Logger.d(TAG, "Analytics: UnpinChatSession");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatPinConversation();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_unpin_session");
        request.getBody().addProperty("actionid", "ACTION_UNPIN_SESSION_" + event.sessionId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.setActionId("ACTION_UNPIN_SESSION_" + event.sessionId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinReorderChatSession event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_reorder_session");
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("timestamp", event.position);
        request.setActionId("ACTION_PIN_REORDER_SESSION_" + event.position);

        Logger.d(TAG, "onEvent" + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    Logger.d(TAG, "onCompleted: response: " + result);
                    PinReorderChatSessionResponse response = new PinReorderChatSessionResponse();
                    response.setErrorCode(result.getErrorCode());
                    response.setErrorMessage(result.getErrorMessage());
                    response.setSuccessCode(result.getSuccessCode());
                    response.setAction(result.getAction());
                    response.setActionId(result.getActionId());
                    eventBus.post(response);
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                    PinReorderChatSessionResponse response = new PinReorderChatSessionResponse();
                    response.setErrorCode(-1);
                    response.setSuccessCode(-1);
                    response.setErrorMessage(error.getMessage());
                    eventBus.post(response);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteChatMessage event) {
        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_msgs_delete");

        List<String> msgIds = new ArrayList<>();
        msgIds.add(event.messageId);

        request.getBody().addProperty("actionid", "CHAT_ACTION_DELETE_MESSAGES_" + event.messageId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("everyone", event.forEveryone);
        request.getBody().add("msg_ids", App.getInstance().gson.toJsonTree(msgIds).getAsJsonArray());
        request.setActionId("CHAT_ACTION_DELETE_MESSAGES_" + event.messageId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PinChatMessage event) {
        Logger.d(TAG, "Analytics: chatPinMessageEvent");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatPinMessage();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_pin_message");
        request.getBody().addProperty("actionid", "ACTION_PIN_MESSAGE_" + event.messageId);
        request.getBody().addProperty("session_id", event.sessionId);
        request.getBody().addProperty("msg_id", event.messageId);
        request.setActionId("ACTION_PIN_MESSAGE_" + event.messageId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatMessage event) {
        Logger.d(TAG, "Analytics: chatPinMessageEvent");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatPinMessage();

        Logger.d(TAG, "onEvent" + event);
        ApiRequest request = new ApiRequest("chat_action_unpin_message");
        request.getBody().addProperty("actionid", "ACTION_UNPIN_MESSAGE_" + event.messageId);
        request.getBody().addProperty("session_id", event.messageId);
        request.setActionId("ACTION_UNPIN_MESSAGE_" + event.messageId);

        Logger.d(TAG, "onEvent: " + request.toString());
        if (apiClient != null) {
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse result) {
                    if (result.isSuccess()) {
                        Logger.d(TAG, "onCompleted: response: " + result);
                    } else if (result.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.d(TAG, "onError: Message: " + error.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AssignAdminAction action) {
        action.sendAssignAdmin(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateSharedGroupAction action) {
        action.send(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FetchMessageInfoAction action) {
        action.send(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FetchSingleChatMessageAction action) {
        action.send(apiClient);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchSingleSession event) {
        fetchChatSession(event.getSessionId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangePresence event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        ApiRequest apiReq = new ApiRequest("cmd_change_status");
        apiReq.getBody().addProperty("status_code", event.getPresence());
        if (!event.getStatusMessage().isEmpty())
            apiReq.getBody().addProperty("status_message", event.getStatusMessage());
        apiReq.getBody().addProperty("expiration", event.getExpireTime());

        PwCommand<PwResponse> cmd = apiClient.createTypedRequest(apiReq, PwResponse.class);
        cmd.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "PRESENCE_ACTION_CHANGE_PRESENCE call.enqueue onCompleted: " + response);
            }
            @Override
            public void onError(Throwable t) {
                Toast.makeText(getApplicationContext(), R.string.failed_to_update_presence, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchParticipants action) {
        if(action != null) {
            fetchChatParticipants(action.getChatId(), action.getSessionId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddParticipants action) {
        List<String> participantNumbers = action.getParticipantNumbers();

        JsonArray numbersToAdd = new JsonArray();

        for (String number : participantNumbers) {
            numbersToAdd.add(number);

        }

        ApiRequest apiReq = new ApiRequest("chat_action_add_participants");
        apiReq.getBody().addProperty("actionid", "ACTION_ADD_PARTICIPANTS");
        apiReq.getBody().addProperty("session_id", action.getSessionId());
        apiReq.getBody().add("participants", numbersToAdd);
        apiReq.setActionId("ACTION_ADD_PARTICIPANTS");

        PwCommand<PwResponse> participants = apiClient.createTypedRequest(apiReq, PwResponse.class);
        participants.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "onCompleted: ");
                if (response.isSuccess()) {
                    Logger.debug(TAG, "Participants added !!!");
                }
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendMessage event) {
        new SendChatMessageAction(event.getMessage()).send(apiClient, App.getInstance().pjsipManager.getAnalyticsTracker());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SendSms event) {
        Logger.debug(TAG, "Analytics: PwEvents.SendSms");
        App.getInstance().pjsipManager.getAnalyticsTracker().smsSent();
        final SmsMessage smsMessage = event.getMessage();

        ApiRequest apiReq = new ApiRequest("cmd_send_sms");
        apiReq.getBody().addProperty("actionid", "ACTION_SEND_SMS");
        apiReq.setActionId("ACTION_SEND_SMS");
        apiReq.getBody().addProperty("glocom_id", smsMessage.getConversationId());
        apiReq.getBody().addProperty("to", smsMessage.getNumber());
        apiReq.getBody().addProperty("message", smsMessage.getMessage());

        if (event.getRecipients().isEmpty()) {
            apiReq.getBody().addProperty("type", "SMS");
        } else {
            apiReq.getBody().addProperty("type", "MMS");
            final List<FileMessage> recipients = event.getRecipients();
            JsonArray files = new JsonArray();
            for (FileMessage recipient : recipients) {
                files.add(com.google.gson.JsonParser.parseString(recipient.getContent()));
            }
            apiReq.getBody().add("files", files);
        }

        PwCommand<PwResponse> sendSmsMessage = apiClient.createTypedRequest(apiReq, PwResponse.class);
        sendSmsMessage.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                App.getInstance().getExecutors().diskIO().execute(() -> updateSmsStatus(response, smsMessage));
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "pwSendSmsMessage: Response was not successful");
            }

            // Stores the delivery status and reports a failed message to the user
            private static void updateSmsStatus(PwResponse response, SmsMessage message) {

                if (response.isSuccess()) {
                    App.getInstance().roomDb.getLogDao().countUnreadById(message.getConversationId(), 1);
                } else {
                    App.getInstance().roomDb.getLogDao().countUnreadById(message.getConversationId(), 4);
                    if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                        EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(message));
                    } else {
                        NotificationHelper.getInstance(App.getInstance()).showSmsNotification(message);
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendDelivered event) {
        ApiRequest apiReq = new ApiRequest("chat_action_delivered");
        apiReq.getBody().addProperty("actionid", "ACTION_DELIVERED");
        apiReq.getBody().addProperty("session_id", event.getSessionId());
        apiReq.getBody().addProperty("msg_id", event.getMessageId());
        apiReq.getBody().addProperty("msg_timestamp", event.getTimestamp());
        if (event.isDelivered()) {
            apiReq.getBody().addProperty("for_event", event.isDelivered());
        }
        apiReq.setActionId("ACTION_DELIVERED");

        PwCommand<PwResponse> sendDeliveredReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendDeliveredReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendListDelivered event) {
        ApiRequest apiReq = new ApiRequest("chat_action_list_delivered");
        apiReq.getBody().addProperty("actionid", "ACTION_LIST_DELIVERED");
        apiReq.getBody().addProperty("session_id", event.getSessionId());
        apiReq.getBody().addProperty("msg_timestamp", event.getTimestamp());
        apiReq.getBody().add("msg_ids", App.getInstance().gson.toJsonTree(event.getMessageIds()).getAsJsonArray());
        apiReq.setActionId("ACTION_LIST_DELIVERED");

        PwCommand<PwResponse> sendDeliveredReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendDeliveredReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "onCompleted: List Delivery");
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.SendSeen event) {
        ApiRequest apiReq = new ApiRequest("chat_action_seen");
        apiReq.getBody().addProperty("actionid", "ACTION_SEEN");
        apiReq.getBody().addProperty("session_id", event.getSessionId());
        apiReq.getBody().addProperty("msg_id", event.getMessageId());
        apiReq.getBody().addProperty("msg_timestamp", event.getTimestamp());
        if (event.isSeen()) {
            apiReq.getBody().addProperty("session_read", Boolean.TRUE);
        }
        apiReq.setActionId("ACTION_SEEN");

        PwCommand<PwResponse> sendSeenReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendSeenReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                ChatSyncManager.getInstance().updateChatName(event.getSessionId(), event.getMessageId());
                ChatSyncManager.getInstance().updateChatStatus(event.getSessionId(), event.getMessageId());
                if (event.isSeen()) {
                    ChatSyncManager.getInstance().setSessionFlag(event.getSessionId(), false);
                }
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.FetchChatMessagesRangeFile event) {
        if (!ChatSyncManager.getInstance().allowRequest(event.sessionId)) {
            Logger.info(TAG, "Already waiting for response for messages:" + event.sessionId);
            return;
        }
        ApiRequest apiReq = new ApiRequest("chat_action_sync_session_msgs");
        apiReq.getBody().addProperty("actionid", "ACTION_FROM_TO_" + event.sessionId);
        apiReq.getBody().addProperty("session_id", event.sessionId);
        apiReq.getBody().addProperty("start_msg_id", event.rangeStart);
        apiReq.getBody().addProperty("end_msg_id", event.rangeEnd);
        apiReq.setActionId("ACTION_FROM_TO_" + event.sessionId);

        PwCommand<ChatFileSyncResponse> fromToReq =
                apiClient.createTypedRequest(apiReq, ChatFileSyncResponse.class);
        fromToReq.setTimeout(300L);
        Logger.info(TAG, "FETCH_FROM_TO_: " + event.sessionId + " -- " + event.rangeStart + " --- " + event.rangeEnd);
        fromToReq.execute(new PwCommand.ResponseListener<ChatFileSyncResponse>() {
            @Override
            public void onResult(ChatFileSyncResponse response) {
                if (response.isSuccess()) {
                    ChatSyncManager.getInstance().downloadChatHistory(event.sessionId, response);
                } else {
                    ChatSyncManager.getInstance().clearRequest(event.sessionId);
                    sendSmsMessage(event.sessionId, event.rangeStart, event.rangeEnd);
                }
            }
            @Override
            public void onError(Throwable t) {
                Logger.info(TAG, "Error doing chat FETCH_FROM_TO_:" + t.getMessage());
                ChatSyncManager.getInstance().clearRequest(event.sessionId);
                sendSmsMessage(event.sessionId, event.rangeStart, event.rangeEnd);

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchChatMessagesFromPendingJob event) {
        executePendingChatSyncJob();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference event) {
        Logger.debug(TAG, "onEvent " + event);
        Logger.debug(TAG, "Analytics startConference");
        App.getInstance().pjsipManager.getAnalyticsTracker().callOutgoing(event.isRecorded(), true);
        boolean sipOverMobile = App.getInstance().prefs.getBoolean("sipOverMobile", true);
        boolean useGSM = App.getInstance().isMobileConnected() && !sipOverMobile;
        ApiRequest apiReq = new ApiRequest("start_conf");
        apiReq.getBody().addProperty("actionid", "ACTION_START_CONFERENCE");
        if (useGSM) {
            String phoneNo = App.getInstance().profile.getPhoneNumber();
            if (App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                phoneNo = PhoneNumberUtils2.formatNumber(phoneNo,
                        App.getInstance().profile.getCountryCode(),
                        App.getInstance().profile.getPbxCountryPrefix());
            }
            apiReq.getBody().addProperty("from_number", phoneNo);
        } else {
            apiReq.getBody().addProperty("device", 3);
        }
        long meetMeId = System.currentTimeMillis();
        if (!event.isVideo() && !TextUtils.isEmpty(event.getConferenceNumber())) {
            apiReq.getBody().addProperty("number", event.getConferenceNumber());
        } else {
            apiReq.getBody().addProperty("dynamic-meetme", 1);
            apiReq.getBody().addProperty("number", meetMeId);
            App.getInstance().contactsStore.saveMeetMeNumber(String.valueOf(meetMeId));
        }
        JsonArray numbers = new JsonArray();
        for (String participantNo : event.getParticipantNumbers()) {
            participantNo = PhoneNumberUtils2.normalizeNumber(participantNo);
            numbers.add(participantNo);
        }
        apiReq.getBody().add("numbers", numbers);
        apiReq.setActionId("ACTION_START_CONFERENCE");
        Logger.debug(TAG, "pwAction=" + apiReq);
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
                PwResponse event = new StartConferenceResponse();
                if (response.isSuccess()) {
                    event.setSuccessCode(1);
                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                eventBus.post(event);
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendTyping event) {
        ApiRequest apiReq = new ApiRequest("chat_action_typing");
        apiReq.getBody().addProperty("actionid", "ACTION_TYPING" + event.getSessionId());
        apiReq.getBody().addProperty("session_id", event.getSessionId());
        apiReq.setActionId("ACTION_TYPING" + event.getSessionId());

        PwCommand<PwResponse> sendTypingReq = apiClient.createTypedRequest(apiReq, PwResponse.class);

        sendTypingReq.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
            }
            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls event) {
        Logger.debug(TAG, "onEvent " + event);
        fetchCalls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice event) {
        Logger.debug(TAG, "Analytics: PwEvents.SwitchDevice");
        App.getInstance().pjsipManager.getAnalyticsTracker().callSwitchDevice();
        Logger.debug(TAG, "onEvent " + event);
        ApiRequest apiReq = new ApiRequest("switch_device");
        apiReq.getBody().addProperty("call_id", event.getCallUid());
        if (event.deviceId != null) {
            apiReq.getBody().addProperty("device", event.deviceId);
        } else  if (event.deviceName != null) {
            apiReq.getBody().addProperty("gsm_number", event.deviceName);
        }
        apiReq.setActionId("ACTION_SWITCH_DEVICE");
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + response);
                response.isSuccess();
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken cmd) {
        Logger.debug(TAG, "onEvent " + cmd);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                ApiRequest apiReq = new ApiRequest("cmd_pns_delete_token");
                apiReq.getBody().addProperty("token", token);
                apiReq.setActionId("ACTION_DELETE_TOKEN");
                PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
                call.execute(new PwCommand.ResponseListener<PwResponse>() {
                    @Override
                    public void onResult(PwResponse response) {
                        Logger.debug(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + response);
                        response.isSuccess();
                    }
                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + t);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications cmd) {
        Logger.debug(TAG, "onEvent " + cmd);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                ApiRequest apiReq = new ApiRequest("cmd_pns_stop_notifications");
                apiReq.getBody().addProperty("token", token);
                apiReq.setActionId("ACTION_STOP_NOTIFICATION");
                PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
                call.execute(new PwCommand.ResponseListener<PwResponse>() {
                    @Override
                    public void onResult(PwResponse response) {
                        Logger.debug(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + response);
                        response.isSuccess();
                    }
                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + t);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.HangupCall event) {
        Logger.debug(TAG, "onEvent " + event);
        ApiRequest apiReq = new ApiRequest("hangup");
        apiReq.getBody().addProperty("call_id", event.getCallUid());
        apiReq.setActionId("ACTION_HANGUP_CALL");
        PwCommand<PwResponse> call = apiClient.createTypedRequest(apiReq, PwResponse.class);
        call.execute(new PwCommand.ResponseListener<PwResponse>() {
            @Override
            public void onResult(PwResponse response) {
                Logger.debug(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + response);
                response.isSuccess();
            }
            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        Logger.debug(TAG, "onEventad " + event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallRecordingState event) {
        Logger.debug(TAG, "onEvent " + event);
        FcmAction action = null;
        ApiRequest request = null;
        // 1 = start, 2 = pause, 3 = resume, 4 = stop
        switch (event.recordingState) {
            case 1:
                action = FcmAction.START;
                request = new ApiRequest("cmd_record_start");
                break;
            case 2:
                action = FcmAction.PAUSE;
                request = new ApiRequest("cmd_record_pause");
                break;
            case 3:
                action = FcmAction.RESUME;
                request = new ApiRequest("cmd_record_resume");
                break;
            case 4:
                action = FcmAction.STOP;
                request = new ApiRequest("cmd_record_stop");
                break;
        }
        Logger.debug(TAG, "Analytics: CallRecordingState");
        App.getInstance().pjsipManager.getAnalyticsTracker().callRecording(action);

        if (request != null) {
            request.getBody().addProperty("call_id", event.callId);
            request.setActionId("ACTION_CHANGE_CALL_RECORDING_STATE");
            apiClient.createTypedRequest(request, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onResult(PwResponse response) {
                    Logger.debug(TAG, "Call recording state change command executed " + response);
                    PwResponse event = new CallRecordingResponse();
                    event.setErrorCode(response.getErrorCode());
                    event.setErrorMessage(response.getErrorMessage());
                    event.setSuccessCode(response.getSuccessCode());
                    event.setAction(response.getAction());
                    eventBus.post(event);
                }
                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "Call recording state change command execution failed");
                    PwResponse event = new CallRecordingResponse();
                    event.setErrorCode(-1);
                    event.setErrorMessage(t.getMessage());
                    eventBus.post(event);
                }
            });
        }
    }
    private static final String CALL_STATE_IDLE = "CALL_STATE_IDLE";
    private static final String CALL_STATE_OFFHOOK = "CALL_STATE_OFFHOOK";

    SharedPreferences sharedPreferences;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MarkSessionAsUnread evt) {
        Logger.debug(TAG, "Analytics: MarkSessionAsUnread");
        App.getInstance().pjsipManager.getAnalyticsTracker().chatMarkConversationUnread();
        ApiRequest req = new ApiRequest("chat_action_unread_session");

        req.getBody().addProperty("session_id", evt.sessionId);
        req.setActionId("ACTION_UNREAD_SESSION");

        if(apiClient != null) {
            apiClient.createTypedRequest(req, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "Marking session as unread unsuccessful " + e);
                    MarkAsUnreadResponse response = new MarkAsUnreadResponse();
                    response.setSuccessCode(-1);
                    response.setErrorMessage(e.getMessage());
                    eventBus.post(response);
                }

                @Override
                public void onResult(PwResponse markSessionAsUnreadResponse) {
                    Logger.debug(TAG, "Marking session as unread successful " + markSessionAsUnreadResponse);
                    PwResponse response = new MarkAsUnreadResponse();
                    response.setSuccessCode(markSessionAsUnreadResponse.getSuccessCode());
                    response.setErrorMessage(markSessionAsUnreadResponse.getErrorMessage());
                    response.setErrorCode(markSessionAsUnreadResponse.getErrorCode());
                    response.setActionId(markSessionAsUnreadResponse.getActionId());
                    eventBus.post(response);
                }
            });
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteCallHistory evt) {
        Logger.debug(TAG, "onEvent: deleteCallHistory");
        ApiRequest req = new ApiRequest("cmd_clear_call_history");
        req.setActionId("ACTION_CLEAR_CALL_HISTORY");
        if(apiClient != null) {
            apiClient.createTypedRequest(req, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "onError: "+ e);
                }

                @Override
                public void onResult(PwResponse response) {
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
        req.setActionId("ACTION_CALL_HISTORY_SEEN");
        if(apiClient != null) {
            apiClient.createTypedRequest(req, PwResponse.class).execute(new PwCommand.ResponseListener<PwResponse>() {
                @Override
                public void onError(Throwable e) {
                    Logger.debug(TAG, "onError: "+ e);
                }

                @Override
                public void onResult(PwResponse response) {
                    Logger.debug(TAG, "onCompleted: MarkMissedCallSeen");
                    if(response.isSuccess()){
                        Logger.debug(TAG, "response: "+response);

                    }
                }
            });

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShutdownEvent event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        apiClient.disconnect(new PwConnection.StopCallback() {
            @Override
            public void onStopped() {
                Logger.debug(TAG, "PwConnection.DestroyListener onDone");
                eventBus.unregister(PwService.this);
                try {
                    unregisterReceiver(broadcastReceiver);
                }
                catch (IllegalArgumentException e) {
                    Logger.error(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.getInstance().connectionStatus.update(false, 0, "Disconnected");
                if (App.getInstance().userProfile.isLoggedOut()) {
                    App.getInstance().userProfile.reset();
                    ApiClient.reset();
                    clearAvatars();
                    GroupChatIconUtils.INSTANCE.clearIcons(getApplicationContext());
                    App.getInstance().clearAppCache();
                    // reset biometric
                    App.getInstance().prefs.edit().putBoolean("BIOMETRIC_AUTHENTICATION", false).apply();
                } else {
                    connected = false;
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
        if (apiClient != null && apiClient.isAtLeastState(4)) {
            registerPushToken(event.getToken(), App.getInstance().userProfile.getPublicKey());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallTransferEvent evt) {
        Logger.debug(TAG, "onEvent Events.TransferActiveCall");

        int id = evt.getCallId();
        int[] callIds = pjsua.enumCalls();
        if (id != -1 && callIds != null && callIds.length > 0) {
            try {
                pjsua.transferCall(id, "sip:" + evt.getDestination() + "@" + App.getInstance().userProfile.getSipServerAddress(App.getInstance().userProfile.getSipConnectionType()));

                hangupCall(id);
            } catch (PjSipException e) {
                Logger.error(TAG, "Couldn't transfer call: " + e);
                e.printStackTrace();
            }
        }
    }

    private class CallPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
                    if (savedRingerMode > -1) {
                        restoreRinger();
                    }
                    App.getInstance().getExecutor().execute(this::onCallsIdle);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
                    if (getCallsCount() > 0) { // we have SIP calls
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
                    eventBus.post(CALL_STATE_OFFHOOK);
                    try {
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

            if (count == 1) {
                try {
                    reinviteCurrentCall();
                } catch (PjSipException e) {
                    Logger.error(TAG, "Couldn't reinvite current call");
                    e.printStackTrace();
                }
            }
            eventBus.post(CALL_STATE_IDLE);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "ConnectivityChangeReceiver onReceive");
            logIntent(intent, TAG + " ConnectivityChangeReceiver");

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
                    boolean noSip = App.getInstance().isMobileConnected() && !mobileDataSip;
                    if (noSip) {
                        Logger.error(TAG, "SIP disabled on mobile data, no-op");
                        return;
                    }

                    executor2.execute(() -> onNetworkChanged(networkType));
                    eventBus.post(new FlagHolder(true));
                } else {
                    if (getCallsCount() > 0) {
                        eventBus.post(new FlagHolder(false));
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
                    Logger.info(loggerTag, "key [" + key + "]: " + extras.get(key));
                }
            } else {
                Logger.info(loggerTag, "no extras");
            }
        }
    }
}
