package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.AdminAssignedEvent;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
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
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.events.SmsSentEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.snetconnect.mobile6.R;

import util.Logger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Credentials;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

import app.call.ApiRequest;
import app.call.PjsuaMultipleAccountsManager;

import app.chat.Extension;

import dns.SrvRecord;

import dnssec.DnssecResolverApi;

import app.contacts.NamedItem;

/**
 * Background service that receives ApiClient messages and connection changes and pjsua callbacks.
 */
public class PwService extends Service implements ApiClient.MessageSink, ApiClient.ConnectionListener, PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();
    BroadcastReceiver broadcastReceiver;
    SharedPreferences prefs;
    private ApiClient apiClient;
    private Pjsua pjsua;
    private ConnectivityReceiver connectivityReceiver;
    private ConnectivityManager connectivityManager;
    private Timer timer;
    private PjsuaMultipleAccountsManager accountManager;
    private boolean connected;
    /**
     * Read once, when the service is constructed. addAccount reads the account mode from the
     * profile again instead of using this field.
     */
    private AccountMode settings = App.getInstance().profile.getAccountMode();
    private boolean initialized = false;
    /**
     * Two worker threads, so queued tasks may run in parallel.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private boolean destroyed = false;
    /**
     * -1 until a ringer mode has been stored.
     */
    private int savedRingerMode = -1;
    private int retryCount = 0;
    private ConnectListener connectListener = new ConnectListener();

    private void processExtensionsResponse(ExtensionsResponse response) {
        // A checksum result of 1 skips everything, including storing a new checksum.
        if (response.getChecksumResult() == 1) {
            Logger.debug(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            return;
        }

        String checksum = response.getChecksum();
        // Only a non-empty checksum replaces the stored one, and only when a profile exists.
        if (checksum != null && !checksum.equals("")) {
            if (App.getInstance().profile != null) {
                App.getInstance().profile.setChecksum(checksum).save();
            }
        }

        List<Extension> extensions = response.getExtensions();
        List<Extension> archivedExtensions = response.getArchivedExtensions();

        // There is nothing to apply only when both lists are absent.
        if (extensions == null && archivedExtensions == null) {
            Logger.info(TAG, "processExtensionsResponse: Extensions and archived extensions list is null");
            return;
        } else {
            Logger.info(TAG, "processExtensionsResponse, extensions count: " + extensions.size());
        }

        Set<String> departments = new HashSet<>();
        // "All" is always present, even when no extension lists a department.
        departments.add("All");

        Iterator iterator = extensions.iterator();
        String myUserId = App.getInstance().profile.getUserId();

        while (iterator.hasNext()) {
            Extension extension = (Extension) iterator.next();
            if (!extension.getUserId().equals(myUserId) && App.getInstance().contactsCache.contains(extension.getExtension(), extension.getAvatar()))
                GroupChatIconUtils.INSTANCE.removeParticipant(App.getInstance().roomDb.getContactDao(), extension.getUserId());
            App.getInstance().contactsCache.put(extension.getExtension(), extension.getAvatar());
            // This changes the extension's own list, so the contact lists applied later also see
            // "Uncategorized".
            if (extension.getDepartments().isEmpty())
                extension.getDepartments().add("Uncategorized");
            for (String department : extension.getDepartments()) {
                // Null and blank department names are left out of the saved set.
                if (department != null && !department.trim().isEmpty() && !departments.contains(department))
                    departments.add(department);
            }
            // Our own entry must carry the same extension number as the profile. If it differs,
            // the user is logged out and the method returns at once: the map, the departments and
            // the contact lists are then left as they were.
            if (extension.getUserId().equals(App.getInstance().profile.getUserId())) {
                if (!App.getInstance().profile.getExtension().equals(extension.getExtension())) {
                    App.getInstance().logOut(null);
                    return;
                }
                String avatar = extension.getAvatar();
                String name = extension.getName();
                String userId = extension.getUserId();
                App.getInstance().profile.setName(name).setUserId(userId).setDepartmentsText(extension.getDepartmentsText()).save();
                // An empty avatar keeps the stored URL. A changed one first removes us as a
                // participant, then saves the new URL.
                if (!TextUtils.isEmpty(avatar)) {
                    if (!App.getInstance().profile.getAvatar().equals(avatar))
                        GroupChatIconUtils.INSTANCE.removeParticipant(App.getInstance().roomDb.getContactDao(), extension.getUserId());
                    App.getInstance().profile.setAvatarUrl(avatar).save();
                }
                Logger.info(TAG, "my name: " + name);
                Logger.info(TAG, "my avatar: " + avatar);
                Logger.info(TAG, "my userId: " + userId);

            }
        }

        // The map is rebuilt from scratch on every response and holds only active extensions,
        // never archived ones.
        App.getInstance().extensionsByNumber.clear();
        for (final Extension extension : extensions) {
            App.getInstance().extensionsByNumber.put(extension.getExtension(), extension);

        }

        // Each archived entry is flagged as archived before our own user id is checked. Finding
        // ourselves archived logs out and returns, so the departments are not saved and no contact
        // lists are applied. The check is skipped while the profile has no user id.
        if (archivedExtensions != null) {
            for (final Extension archivedExtension : archivedExtensions) {
                archivedExtension.setArchived(true);
                if (App.getInstance().profile.getUserId() != null && archivedExtension.getUserId().equals(App.getInstance().profile.getUserId())) {
                    App.getInstance().logOut(null);
                    return;
                }
            }
        }

        // Readers must use exactly this key string, spelled as it stands.
        prefs.edit().putStringSet("deparments", departments).apply();

        // The pool has two threads, so these two tasks can run at the same time and finish in
        // either order. Neither may rely on the other having finished.
        executor.execute(() -> applyContactLists(extensions, archivedExtensions));
        executor.execute(() -> refreshRecentCallAvatars());
    }

    /**
     * Only one item is removed: the primary list is searched first, and the secondary list only if
     * nothing was found. MeetingEnabled is posted after a removal as well as after an add.
     */
    private void removeMeetingNavItem() {
        NamedItem removeItem = findElevenTypeItem(App.getInstance().navSettings.getPrimaryItems());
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
     * Nothing is added if the item is already in either list. The new item goes into the primary
     * list while it holds fewer than 5 items. With 4 items it becomes the fifth; with 5 it goes to
     * the secondary list.
     */
    private void addMeetingNavItem() {
        NamedItem checkItem = findElevenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (checkItem != null) return;
        checkItem = findElevenTypeItem(App.getInstance().navSettings.getSecondaryItems());
        if (checkItem != null) return;
        checkItem = new NamedItem(11, "ic_meeting");
        if (App.getInstance().navSettings.getPrimaryItems().size() < 5) {
            App.getInstance().navSettings.getPrimaryItems().add(checkItem);
        } else {
            App.getInstance().navSettings.getSecondaryItems().add(checkItem);
        }
        // The whole nav settings object is stored as JSON under NAV_SETTINGS, replacing the
        // previous value.
        String json = App.getInstance().gson.toJson(App.getInstance().navSettings);
        App.getInstance().prefs.edit().putString("NAV_SETTINGS", json).apply();
        EventBus.getDefault().post(new PwEvents.MeetingEnabled());
    }

    /**
     * Same rule as removeMeetingNavItem, for the type 10 item, posting SmsEnabled.
     */
    private void removeSmsNavItem() {
        NamedItem removeItem = findTenTypeItem(App.getInstance().navSettings.getPrimaryItems());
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
     * Same rule as addMeetingNavItem: no duplicates, primary list first while it has fewer than 5
     * items.
     */
    private void addSmsNavItem() {
        NamedItem checkItem = findTenTypeItem(App.getInstance().navSettings.getPrimaryItems());
        if (checkItem != null) return;
        checkItem = findTenTypeItem(App.getInstance().navSettings.getSecondaryItems());
        if (checkItem != null) return;
        checkItem = new NamedItem(10, "sht_ic_sms");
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
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int networkType = -1;
        if (networkInfo != null) {
            networkType = networkInfo.getType();
        }
        return networkType;
    }

    // Digest credentials for the SIP account, valid for any realm
    private Credentials getCredentials() {
        Credentials credentials = new Credentials();
        credentials.setUsername(App.getInstance().profile.getSipUsername());
        credentials.setData(App.getInstance().profile.getSipPassword());
        credentials.setRealm("*");
        credentials.setScheme("digest");
        return credentials;
    }

    private void registerConnectivityChangeReceiver() {
        Logger.info(TAG, "registerConnectivityChangeReceiver");
        // This field is what must later be passed to unregisterReceiver. Each call replaces it.
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter iF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, iF);
    }

    /**
     * Maps server event names to the classes they are parsed into. Names must match the server
     * strings exactly. Several names share a class, for example connected and finished both use
     * CallStateEvent.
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
     * Returns the text between the first and second colon on the first line containing search,
     * trimmed. For example, "Server: pbx" gives "pbx", and "time: 10:30" gives "10". Returns an
     * empty string when no line matches. A matching line must contain a colon.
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
     * Looks up _sips._tcp.domain for TLS and _sip._tcp.domain otherwise. The transport is always
     * TCP, and the lookup uses the resolver's SECURE mode.
     */
    private List<SrvRecord> getSipServers(boolean sips, String domain) {
        String service = "_sip";
        if (sips) {
            service = "_sips";
        }
        return App.getInstance().pjsipManager.getDnssecResolver().lookupSrv(service, "_tcp", domain,
            DnssecResolverApi.SECURE);
    }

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
                // The list is handled only when it has messages. Errors are only logged.
                if (data.hasMessages()) {
                    handleVoicemailList(data);
                }
            }
        });
    }

    private void updateCalls(List<Call> calls) {
        for (Call call : calls) {
            sendRecordingStateEvent(call);
        }
    }

    private void updateConferences(CopyOnWriteArrayList<Conference> conferences) {
        for (Conference conference : conferences) {
            // Type 1 conferences are matched by uid and added when unknown, using the localized
            // display name set just above.
            if (conference.getType() == 1) {
                Logger.info(TAG, "dynamic conf: " + conference);
                conference.setDisplayName(getString(R.string.dynamic_conference));
                Conference localCopy = App.getInstance().contactsStore.findByUid(conference.getUid());
                if (localCopy == null) {
                    App.getInstance().contactsStore.add(conference);
                } else {
                    localCopy.setName(conference.getName());
                }
            } else {
                // Other conferences are matched by number and only update a local copy that
                // already exists. They are never added.
                Conference localCopy = App.getInstance().contactsStore.findByNumber(conference.getNumber());
                Logger.info(TAG, "static conf: " + localCopy);
                if (localCopy != null) {
                    localCopy.setUid(conference.getUid());
                    localCopy.setName(conference.getName());
                }
            }
        }
    }

    private void restoreRinger() {
        Logger.info(TAG, "restoreRinger");
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets whatever mode is stored in savedRingerMode.
        aManager.setRingerMode(savedRingerMode);
    }

    /**
     * Any previous accounts are cleared first, in the manager and at pjsua index 0, so only an
     * account for the current mode stays registered. The from value is used only for logging.
     */
    private void addAccount(String from) throws PjSipException {
        Logger.info(TAG, "addAccount from=" + from);

        accountManager.deleteAllAccounts();
        if (pjsua.accountGetCount() != 0) {
            pjsua.accountDelete(0);
        }
        Logger.info(TAG, "All accounts deleted");

        // A mode with no case here adds no account, but codec priorities are still updated.
        switch (App.getInstance().profile.getAccountMode()) {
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
}
