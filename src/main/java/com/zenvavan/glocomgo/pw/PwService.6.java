package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.AdminAssignedEvent;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.events.CallEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordingStatusEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatInfoEvent;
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
import com.zenvavan.glocomgo.pw.events.FeaturesEvent;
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
import com.zenvavan.glocomgo.pw.events.SessionsListEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;

import calls.ShapeLayer;
import app.chat.Extension;
import data.DataStore;
import integration.ServiceBridge;
import logging.AppLogger;
import app.notification.NotificationHelper;
import app.settings.PhoneNumber;
import profile.CallerIdRefreshEvent;
import status.LogoutEvent;
import status.ReconnectingEvent;

import org.greenrobot.eventbus.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Implements PwConnection's message sink and connection listener, the Pjsua listener and
 * LifecycleOwner. onMessage turns each incoming message into store updates and events on eventBus.
 */
public class PwService extends Service implements PwConnection.MessageSink, PwConnection.ConnectionListener, PjsuaListener, LifecycleOwner {

    public static final String TAG = PwService.class.getSimpleName();

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**
     * Read when the service instance is constructed, so App's profile must already be set by then.
     */
    private ServerSyncMode settings = App.getInstance().profile.getServerSyncMode();

    private DataStore dataStore;

    int lastState                        = -1;
    BroadcastReceiver broadcastReceiver;

    EventBus eventBus                    = EventBus.getDefault();
    SharedPreferences prefs;
    private PwConnection apiClient;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private boolean initialized          = false;

    /**
     * Two worker threads. Further tasks wait in the queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private Pjsua pjsua;
    private boolean busy = false;
    /**
     * Copy-on-write, so listeners can be added or removed while the list is being iterated.
     */
    private CopyOnWriteArrayList<CallInfoListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Runnables posted here run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Executor executor2;
    private int savedRingerMode = -1;
    private ConnectivityManager connectivityManager;
    private static String answerAfterHeader = "answer-after=0";
    private Map<String, ShapeLayer> callStatsByCallId = new HashMap<>();
    private CallPhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private Timer timer;
    private int retryCount = 0;
    private int recorderId = -1;
    private boolean pending;
    public int counter;
    private boolean active;
    private ServiceBridge serviceBridge;

    private ConnectListener cache = new ConnectListener();

    public static class BitrateChangedEvent {
        public BitrateChangedEvent(int bitrate) {

        }
    }



    /**
     * Routes one message by its runtime type, and the order of the checks matters. Branches above
     * the initialized check always run. Chat branches run only while chat is enabled. Anything not
     * returned on is forwarded unchanged at the end.
     */
    @Override
    public void onMessage(Object message) {
        AppLogger.debug(TAG, "onPwEvent " + message);

        if (message instanceof DoNotDisturbEvent)  {

            if(message!=null){
                DoNotDisturbEvent updateEvent = (DoNotDisturbEvent) message;
                // Only events for the logged-in extension change settings. DND is stored as "1" or
                // "0". Events for other extensions are consumed silently.
                if (updateEvent.getExtension() != null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {

                    App.getInstance().dashboard.setDoNotDisturb(updateEvent.isEnabled() ? "1" : "0");
                    App.getInstance().settingsManager.reload();

                    eventBus.n(new CallerIdRefreshEvent());
                }
            }


            return;
        }

        if (message instanceof ExtensionStatusEvent) {
            AppLogger.debug("CallForwardingEvent", "event: " + message);
            ExtensionStatusEvent updateEvent = (ExtensionStatusEvent) message;
            if (updateEvent.getExtension()!=null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {

                // Besides reloading settings, a call forwarding change also refetches dashboard
                // data.
                App.getInstance().dashboard.setCallForwarding(updateEvent.isEnabled());
                App.getInstance().settingsManager.reload();

                fetchDashboardData();
                eventBus.n(new CallerIdRefreshEvent());
            }
            return;
        }

        if (message instanceof ConferenceEvent) {
            ConferenceEvent event = (ConferenceEvent) message;

            // The store is updated before the event goes out, so listeners already read the new
            // conference.
            App.getInstance().contactsStore.updateConference(com.zenvavan.glocomgo.pw.model.Conference.fromEvent(event));

            eventBus.n(event);
            return;
        }

        if (message instanceof UidEvent) {
            UidEvent event = (UidEvent) message;

            App.getInstance().contactsStore.removeConference(event.getUid());

            eventBus.n(event);
            return;
        }

        if (message instanceof ExtensionStateEvent) {

            if(message!=null) {
                ExtensionStateEvent updateEvent = (ExtensionStateEvent) message;
                if (updateEvent.getExtension() != null && updateEvent.getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setBlockCallerId(updateEvent.isEnabled());
                    App.getInstance().settingsManager.reload();

                    eventBus.n(new CallerIdRefreshEvent());
                }
            }

            return;
        }

        if (message instanceof VmWaitingEvent) {
            VmWaitingEvent vmWaitingEvent = (VmWaitingEvent) message;
            // A zero count, or a count for another extension, triggers no voicemail fetch. The
            // message is consumed either way.
            if (vmWaitingEvent.getCount() > 0) {

                if (vmWaitingEvent.getExtension() != null && App.getInstance().profile!=null && App.getInstance().profile.getExtension() != null && App.getInstance().profile.getExtension().equals(vmWaitingEvent.getExtension())) {
                    this.getVoicemailList();
                }
            }

            return;
        }

        if (message instanceof AsyncRequestStatus ) {
            AsyncRequestStatus event = ( AsyncRequestStatus) message;

            AppLogger.debug(TAG,"AsyncRequestStatus="+event.getAction());

            // Only statuses whose event field is event_async_req_status are handled. add_into_call
            // is the only action that returns early.
            if (event.getEvent().equals("event_async_req_status")) {

                if (event.getAction().equals("add_into_call")) {

                    App.getInstance().contactsStore.markConferenceActive(event.getConferenceNumber());

                    com.zenvavan.glocomgo.pw.model.Conference conf = App.getInstance().contactsStore.getConferenceByNumber(event.getConferenceNumber());

                    AppLogger.debug(TAG,"CONFF conf="+conf);
                    // An add_into_call for a number the store does not know creates a placeholder
                    // conference under the dynamic-conference name, so the participant has a
                    // conference to belong to.
                    if (conf == null) {
                        conf = new com.zenvavan.glocomgo.pw.model.Conference();
                        conf.setName(this.getString(com.snetconnect.mobile6.R.string.dynamic_conference));
                        conf.setNumber(event.getConferenceNumber());
                        App.getInstance().contactsStore.addConference(conf);
                    }

                    // An existing participant with this extension is updated in place, so repeated
                    // statuses for the same extension never add a duplicate.
                    com.zenvavan.glocomgo.pw.model.Conference.Participant participant = conf.findParticipant(event.getExtension());
                    if (participant == null) {
                        participant = new com.zenvavan.glocomgo.pw.model.Conference.Participant();
                        conf.getParticipants().add(participant);
                    }

                    // Directory data is used when present. An extension missing from the directory
                    // gets its number as its name as well.
                    Extension ext = App.getInstance().getExtensionByNumber(event.getExtension());
                    if (ext != null) {
                        participant.setExtension(ext.getNumber());
                        participant.setName(ext.getName());
                    } else {
                        participant.setExtension(event.getExtension());
                        participant.setName(event.getExtension());
                    }

                    participant.setState(event.getState());
                    participant.setReason(event.getReason());



                    // State 5 removes the participant that was just added or updated and reports
                    // an error. The conference itself stays in the store, and the
                    // ConferenceUpdatedByNumber event below is still sent.
                    if (participant.getState() == 5) {
                        // Remove it
                        // Show error message

                        conf.getParticipants().remove(participant);

                        // The error names a known extension as "name (number)", for example "Ann
                        // (101)". An extension missing from extensionsByNumber is shown as its
                        // bare number.
                        String extension = event.getExtension();
                        Extension ext2 = App.getInstance().extensionsByNumber.get(event.getExtension());
                        if (ext2 != null) {
                            extension = ext2.getName() + " (" + ext2.getNumber() + ")";
                        }



                        eventBus.n(new PwEvents.ErrorAddingIntoCall(this.getString(com.snetconnect.mobile6.R.string.could_not_add_into_call, extension, event.getReason())));

                    }

                    eventBus.n(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));

                    return;
                }

                // start_conf is acted on only when result is 1. A state of 5 for an unknown
                // conference creates nothing, and the participant step is then skipped because
                // conf stays null. The update event is sent either way.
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
                            participant.setExtension(ext.getNumber());
                            participant.setName(ext.getName());
                        } else {
                            participant.setExtension(event.getExtension());
                            participant.setName(event.getExtension());
                        }

                        participant.setState(event.getState());
                        participant.setReason(event.getReason());
                    }

                    eventBus.n(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));

                }

                // Only the call action is forwarded here. Other actions carry on past this block
                // into the checks below.
                if (event.getAction().equals("call")) {
                    eventBus.n(event);
                }
            }
        }

        if(message instanceof CallRecordEvent) {
            CallRecordEvent event = (CallRecordEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getName());
// put sesion id and call uid in map
            String ext = (String) App.getInstance().presenceStore.getSessionExtensions().get(event.getSessionId());
            AppLogger.debug(TAG, "ext="+ext);
            if (!TextUtils.isEmpty(ext)) {
                App.getInstance().presenceStore.getCallIds().put(ext, event.getCallUid());
            }

            AppLogger.debug(TAG, "callsManager.getCallIds="+App.getInstance().presenceStore.getCallIds());


            Call updatedCallInstance = event.getCall();
            // put or update the list of active calls
            App.getInstance().presenceStore.addOrUpdateCall(updatedCallInstance);

            AppLogger.debug(TAG, "calls ATM: "+ App.getInstance().presenceStore.getCalls().size());

            eventBus.n(event);
        }

        if(message instanceof CallUpdatedEvent) {
            CallUpdatedEvent event = (CallUpdatedEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getName());
            // put sesion id and call uid in map
            App.getInstance().presenceStore.getCallIds().put(event.getExtension(), event.getCallUid());

            App.getInstance().presenceStore.updateCall(event);


            // If reading the SIP calls throws PjSipException, only the notification refresh is
            // skipped. The store has already been updated and the event is still forwarded.
            try {
                Call call = App.getInstance().presenceStore.getCallByUid(event.getCallUid());
                List<CallInfo> pjsuaCalls = this.getCalls();

                AppLogger.warn(TAG,"UpdatedCall:: "+call);
                AppLogger.warn(TAG,"PJSUACALLS:: "+pjsuaCalls);
                AppLogger.warn(TAG,"getSipCallIdsToUid:: "+ App.getInstance().presenceStore.getSipCallIdsToUid().entrySet());

                // Finds the SIP call for the ongoing-call notification. The call's own SIP call id
                // is used when it has one. Otherwise sipCallIdsToUid, which maps SIP call id to
                // uid, is searched for this uid. Only the first match is used, and no match shows
                // nothing.
                if(call != null && call.getSipCallId() != null){
                    for (CallInfo info : pjsuaCalls) {
                        if (Objects.equals(info.getCallId(), call.getSipCallId())) {
                            NotificationHelper.getInstance(this).showOngoingCallNotification(info);
                            break;
                        }
                    }
                }else {
                    for(Map.Entry<String, String> entry : App.getInstance().presenceStore.getSipCallIdsToUid().entrySet()) {
                        if (Objects.equals(entry.getValue(), event.getCallUid())) {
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

            eventBus.n(event);
        }

        if(message instanceof CallStateEvent) {
            CallStateEvent event = (CallStateEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent event name: " + event.getName());

            // Only event_call_finished removes the call from the active list. The removal matches
            // the stored instance through Call's equals.
            if(event.getName().equals("event_call_finished")) {
                Call call = event.getCall();

                App.getInstance().presenceStore.getCalls().remove(call);
                AppLogger.debug(TAG, "calls ATM: "+ App.getInstance().presenceStore.getCalls().size());

            }

            eventBus.n(event);

        }

        // Event names are compared exactly. A name matching none of the four below changes nothing
        // in the store but is still forwarded.
        if(message instanceof ConferenceParticipantEvent) {
            ConferenceParticipantEvent event = (ConferenceParticipantEvent) message;
            AppLogger.debug(TAG, "-new-onPwEvent: " + event);

            // Unknown conference, reload the calls
            if (App.getInstance().contactsStore.findConference(event.getConferenceNumber()) == null) {
                fetchCalls();
            }

            // Someone joined
            if (event.getName().equals("event_conf_join")) {
                com.zenvavan.glocomgo.pw.model.Conference.Participant participant = com.zenvavan.glocomgo.pw.model.Conference.Participant.fromEvent(event);

                App.getInstance().contactsStore.addParticipant(event.getConferenceNumber(), participant);
            }


            // Someone left
            if (event.getName().equals("event_conf_leave")) {
                com.zenvavan.glocomgo.pw.model.Conference.Participant participant = com.zenvavan.glocomgo.pw.model.Conference.Participant.fromEvent(event);

                App.getInstance().contactsStore.removeParticipant(event.getConferenceNumber(), participant);
            }

            // Someone muted
            if (event.getName().equals("event_conf_mute")) {

                App.getInstance().contactsStore.setParticipantMuted(event.getConferenceNumber(), event.getExtension(), event.isMuted());
            }

            // Someone talking
            if (event.getName().equals("event_conf_talking")) {

                App.getInstance().contactsStore.setParticipantTalking(event.getConferenceNumber(), event.getExtension(), event.isTalking());
            }

            eventBus.n(event);
        }


        // Every branch above this point runs whatever initialized holds. From here on, when
        // initialized is true, a message is dropped without being forwarded. Branches above that
        // do not return also reach this check and carry on into the branches below: call record,
        // call update, call state, conference participant, and async statuses other than
        // add_into_call.
        if (initialized) {
            AppLogger.warn(TAG, "PwService destroyed, not handling event");
            return;
        }

        if (message instanceof PwEvents.CallbackFailed) {

            eventBus.n(message);
            return;
        }

        // Reload refetches only the enhanced services, and the message is not forwarded.
        if (message instanceof PwEvents.Reload) {
            this.fetchEnhancedServices();

            return;
        }

        if (message instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent event = (PwEvents.BlockCallerIdEvent) message;
            if (event.extension.equals(App.getInstance().profile.getExtension())) {

                // Any state other than "on" counts as off. Events for other extensions are
                // consumed without effect.
                App.getInstance().dashboard.setBlockCallerId(event.state.equals("on"));

                eventBus.n(new PwEvents.CallerIdSettingsUpdated());
            }

            return;
        }

        if (message instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent event = (PwEvents.CallForwardingEvent) message;
            if (event.extension.equals(App.getInstance().profile.getExtension())) {

                // As with caller ID blocking, only the exact state "on" enables forwarding.
                App.getInstance().dashboard.setCallForwarding(event.state.equals("on"));
                eventBus.n(new PwEvents.CallForwardingSettingsUpdated());
            }

            return;
        }

        if (message instanceof PwEvents.LogoutRequest) {

            NotificationHelper.getInstance(this).showLoggedOutNotification();
            // commit() writes synchronously, so the quit flag is stored before LogoutEvent is
            // sent.
            prefs.edit().putBoolean("appQuit", true).commit();
            eventBus.n(new LogoutEvent());

            return;
        }

        if (message instanceof PwEvents.VoicemailWaiting) {
            this.getVoicemailList();

            return;
        }

        // A reconnect is attempted only when the network is up and the profile is still logged in.
        // Otherwise the disconnect is absorbed and not forwarded.
        if (message instanceof PwEvents.PwDisconnected) {
            AppLogger.info(TAG, "connection available: " + App.getInstance().isNetworkAvailable());
            if (App.getInstance().isNetworkAvailable()) {
                if (App.getInstance().profile.isLoggedIn()) {
                    this.connect();
                    eventBus.n(new ReconnectingEvent());
                }
            }

            return;
        }

        if (message instanceof AvatarChangeEvent) {
            AvatarChangeEvent event = (AvatarChangeEvent) message;

            // For the current user, the avatar is saved to the profile and group chat icons are
            // refreshed. Only in this case is the original event forwarded.
            if (Objects.equals(App.getInstance().profile.getExtension(), event.getExtension())) {
                App.getInstance().profile.setAvatar(event.getAvatar()).save();

                GroupChatIconUtils.INSTANCE.onCurrentUserAvatarChanged(
                        App.getInstance().getApplicationContext(),
                        App.roomDb.chatIconDao(),
                        App.getInstance().profile.getCurrentChatId(),
                        App.getInstance().profile
                );
                eventBus.n(event);
            } else {
                // Assumes the extension is present in extensionsByNumber, because get returns null
                // for a missing key.
                App.getInstance().extensionsByNumber.get(event.getExtension()).setAvatar(event.getAvatar());

                eventBus.n(new PwEvents.AvatarsDownloaded());
            }

            return;
        }

        // A PBX reload refetches extensions, enhanced services and dashboard data. The event
        // itself is not forwarded.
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

            // Only changes for the logged-in extension are stored. This branch has no return, so
            // the message carries on through the checks below.
            if (event.getExtension().equals(App.getInstance().profile.getExtension())) {
                // Store them
                List<PhoneNumber> phones = new ArrayList<>();

                // Only the first entry of each map is read, with the key as the number and the
                // value as the type. Extra entries are ignored, and a map with no entries throws.
                // Example: {"5551234": "mobile"} becomes PhoneNumber("5551234", "mobile").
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

        // Chat events go to ChatSyncManager only while chat is enabled. With chat disabled they
        // skip this block and reach the forward at the end.
        if (!App.getInstance().profile.isChatDisabled()) {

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
                eventBus.n(new PwEvents.ChatParticipantLeft(event.getSessionId(), event.getExtension()));

                ChatSyncManager.getInstance().processParticipantLeft(event);
                return;
            }

            if (message instanceof ParticipantKickedEvent) {

                ParticipantKickedEvent event = (ParticipantKickedEvent) message;
                eventBus.n(new PwEvents.ChatParticipantKicked(event.getSessionId(), event.getExtension()));

                ChatSyncManager.getInstance().processParticipantKicked(event);
                return;
            }

            if (message instanceof SessionsListEvent) {

                SessionsListEvent event = (SessionsListEvent) message;
                eventBus.n(new PwEvents.ChatSessionsDeleted(event.getSessionIds()));

                ChatSyncManager.getInstance().processSessionsDeleted(event);
                return;
            }

            if (message instanceof SessionMutedEvent) {

                SessionMutedEvent event = (SessionMutedEvent) message;
                ChatSyncManager.getInstance().processSessionMuted(event);
                return;
            }

            if (message instanceof SessionTimestampEvent) {

                SessionTimestampEvent event = (SessionTimestampEvent) message;
                ChatSyncManager.getInstance().setSessionPinnedAt(event.getSessionId(), event.getPinnedAt());
                eventBus.n(new PwEvents.ChatSessionsPinChanged(event.getSessionId(), event.getPinnedAt()));
                return;
            }

            if (message instanceof SessionRefEvent) {

                SessionRefEvent event = (SessionRefEvent) message;
                // A SessionRefEvent clears the pin by storing 0 as the pinned time, and
                // ChatSessionsPinChanged carries the same 0.
                ChatSyncManager.getInstance().setSessionPinnedAt(event.getSessionId(), 0L);
                eventBus.n(new PwEvents.ChatSessionsPinChanged(event.getSessionId(), 0L));

                return;
            }

            if (message instanceof MessageIdsEvent) {

                MessageIdsEvent event = (MessageIdsEvent) message;
                ChatSyncManager.getInstance().processMessageIds(event, false);
                return;
            }

            if (message instanceof MessagePinnedEvent) {

                MessagePinnedEvent event = (MessagePinnedEvent) message;
                ChatSyncManager.getInstance().processMessagePinned(event);
                return;
            }

            if (message instanceof MessageUnpinnedEvent) {

                MessageUnpinnedEvent event = (MessageUnpinnedEvent) message;
                ChatSyncManager.getInstance().processMessageUnpinned(event);
                return;
            }

            if (message instanceof SessionIdEvent) {

                SessionIdEvent event = (SessionIdEvent) message;
                ChatSyncManager.getInstance().processSessionId(event);
                return;
            }

            if (message instanceof MessageReceivedEvent) {

                MessageReceivedEvent event = (MessageReceivedEvent) message;
                event.handle(false, App.getInstance().getDatabase().messageDao(), App.getInstance().getDatabase().chatDao(), App.getInstance().profile.getCurrentChatId());
                return;
            }

            if (message instanceof ChatDeliveredEvent) {

                ChatDeliveredEvent event = (ChatDeliveredEvent) message;
                ChatSyncManager.getInstance().processChatDelivered(event);
                return;
            }

            if (message instanceof ChatListDeliveredEvent) {
                ChatListDeliveredEvent event = (ChatListDeliveredEvent) message;
                ChatSyncManager.getInstance().processChatListDelivered(event);
                return;
            }

            if (message instanceof ChatSentEvent) {

                ChatSentEvent event = (ChatSentEvent) message;
                ChatSyncManager.getInstance().processChatSent(event);
                return;
            }

            if (message instanceof ChatSeenEvent) {

                ChatSeenEvent event = (ChatSeenEvent) message;
                ChatSyncManager.getInstance().processChatSeen(event);
                return;
            }

            if (message instanceof TypingEvent) {

                TypingEvent event = (TypingEvent) message;
                // A typing event without a session id or an extension is dropped.
                if (event.getSessionId() != null && event.getExtension() != null) {
                    ChatSyncManager.getInstance().typingTracker.onTyping(event.getSessionId(), event.getExtension());
                }
                return;
            }

            if (message instanceof CarbonCopyEvent) {

                CarbonCopyEvent event = (CarbonCopyEvent) message;
                ChatSyncManager.getInstance().processCarbonCopy(event);
                return;
            }

            if (message instanceof CarbonSeenEvent) {

                CarbonSeenEvent event = (CarbonSeenEvent) message;
                ChatSyncManager.getInstance().processCarbonSeen(event, false);
                return;
            }

            if (message instanceof ParticipantJoinedEvent) {

                ParticipantJoinedEvent event = (ParticipantJoinedEvent) message;
                ChatSyncManager.getInstance().processParticipantJoined(event);
                return;
            }

            if (message instanceof ParticipantAddedEvent) {

                ParticipantAddedEvent event = (ParticipantAddedEvent) message;
                ChatSyncManager.getInstance().processParticipantAdded(event, false);
                return;
            }

            if (message instanceof ChatInfoEvent) {

                ChatInfoEvent event = (ChatInfoEvent) message;
                ChatSyncManager.getInstance().processChatInfo(event);
                return;
            }

            if (message instanceof AdminAssignedEvent) {

                AdminAssignedEvent event = (AdminAssignedEvent) message;
                ChatSyncManager.getInstance().processAdminAssigned(event);
                return;
            }

            if (message instanceof FeaturesEvent) {

                FeaturesEvent event = (FeaturesEvent) message;
                ChatSyncManager.getInstance().processFeatures(event);
                return;
            }

            if (message instanceof FeatureUpdatedEvent) {

                FeatureUpdatedEvent event = (FeatureUpdatedEvent) message;
                ChatSyncManager.getInstance().processFeatureUpdated(event);
                return;
            }
        }

        if (message instanceof BaseSMSEvent) {
            // SMS events are dispatched on the disk I/O executor, so dispatchEvent runs off the
            // caller's thread and this method returns at once.
            App.getInstance().getExecutors().diskIO().execute(() -> dispatchEvent(message));
            return;
        }

        if (message instanceof ExtensionPresenceEvent) {
            ExtensionPresence event = ((ExtensionPresenceEvent) message).getPresence();

            // Presence for the user's own extension is also saved to the profile. Every
            // extension's presence is cached in presenceByNumber. A null presence is ignored.
            if (event != null && event.getExtension().equals(App.getInstance().profile.getExtension())) {
                App.getInstance().profile.setPresenceStatus(event.getStatus()).setPresenceStatusMessage(event.getStatusMessage()).setPresenceDeviceStatus(event.getDeviceStatus()).setPresenceAvailability(event.getAvailability()).setPresenceDndStatus(event.getDndStatus()).setPresenceStatusUntil(event.getStatusUntil()).save();

                App.getInstance().presenceByNumber.put(event.getExtension(), event);


                eventBus.n(new PwEvents.MyExtensionPresenceUpdated());
            } else if (event != null) {
                App.getInstance().presenceByNumber.put(event.getExtension(), event);

                eventBus.n(new PwEvents.ExtensionPresenceUpdated(event.getExtension()));
            }
            return;
        }

        if (message instanceof ConnectionStateEvent) {
            ConnectionStateEvent event = (ConnectionStateEvent) message;
            // Any connection state message starts chat sync. The state itself is not read.
            startChatSync();
            return;
        }

        if (message instanceof CallRecordingStatusEvent) {
            CallRecordingStatusEvent event = (CallRecordingStatusEvent) message;
            if (event != null) {
                String callDivUid = event.getCallUid();
                // A null or empty call uid, or a uid with no known call, leaves the recording
                // state unchanged.
                if (callDivUid != null && callDivUid.length() > 0) {
                    Call call = App.getInstance().presenceStore.getCallByUid(callDivUid);
                    if (call != null) {
                        call.setRecording(event.isRecording());
                        sendRecordingStateEvent(call);

                    }
                }
            }
            return;
        }

        if (message instanceof CallEvent) {
            CallEvent event = (CallEvent) message;
            event.getCount();

            // The history timestamp is stored on this thread before the event is applied on the
            // network I/O executor. The stored timestamp can therefore be ahead of the history
            // applied so far.
            App.getInstance().profile.setCallHistoryTimestamp(event.getHistory().getTimestamp());

            App.getInstance().getExecutors().networkIO().execute(() -> {
                applyRecentCallEvent(event);
            });
            return;
        }

        if (message instanceof TimestampEvent) {
            TimestampEvent event = (TimestampEvent) message;
            event.getCount();

            // Same order as CallEvent: the timestamp is stored first and the record is applied
            // later on the network I/O executor.
            App.getInstance().profile.setCallHistoryTimestamp(event.getTimestamp());

            App.getInstance().getExecutors().networkIO().execute(() -> {
                applyCallRecordEvent(event);
            });
            return;
        }

        if (message instanceof MessageCountEvent) {
            int unreadMessages = ((MessageCountEvent) message).getCount();
            // The count is saved as the missed call count. At 0 the missed call notification is
            // cancelled; any other value leaves it as is. The render event carries the same count.
            App.getInstance().profile.setMissedCallCount(unreadMessages).save();
            if (unreadMessages==0) {
                NotificationHelper.getInstance(getBaseContext()).cancelMissedCallNotification();
            }
            eventBus.n(new PwEvents.RenderMissedCallCount(unreadMessages));
            return;
        }

        // Every message that no branch returned on ends up here and is handed to eventBus.n
        // unchanged. This includes chat events while chat is disabled, and the branches above that
        // have no return.
        eventBus.n(message);
    }
}
