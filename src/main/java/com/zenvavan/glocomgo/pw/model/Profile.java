/*
 * Keeps the signed-in user's account, server, presence, sync and feature settings in memory,
 * backed by a private SharedPreferences file named "profile". The constructor loads every
 * persisted field from that file with a default for each, and save() writes them all back in one
 * editor with apply(). Some setters instead write their own single key at once, and others call
 * save() themselves. Many setters also push the new value into the public callSettings
 * UserProfileState, so code holding that object sees changes without reading the profile. Builder
 * methods compose SIP URIs from the stored hosts, ports and TLS flag.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.ServerSyncMode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.snetconnect.mobile6.R;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import app.call.UserProfileState;
import app.settings.PhoneNumber;

/**
 * Setters mostly return this, so several values can be changed in a chain before one save(). Only
 * featureFlags is held in an atomic; every other field is a plain field.
 */
public class Profile {

    /**
     * Private "profile" preferences file (mode 0 is MODE_PRIVATE). The constructor, save(),
     * reset() and the setters that persist a single key all use this same instance.
     */
    SharedPreferences prefs;

    /**
     * Empty by default, and the constructor uses this value as the fallback when "cmd_cidlist" is
     * absent.
     */
    private String cmdCidList = "";

    /**
     * Public, so callers can read or assign it directly as well as through
     * getInternational/setInternational. Either way the value is only written to disk by save().
     */
    public String international = "";
    /**
     * Kept as a string. It is only loaded and saved here; no setter is shown, so it keeps "443"
     * unless the stored file holds another value.
     */
    private String sslPort = "443";
    private String email = "";
    private String emailIv = "";
    private String password = "";
    private String passwordIv = "";
    private String name = "";
    private String userId = "";
    private String serverAddress = "";
    private String countryCode = "";
    private String phoneNumber = "";
    private String extension = "";
    private String secret = "";
    private String protocolVersion = "";
    private int edition;
    private String formattedNumber = "";
    private String avatarFileName = "";
    private String tenantCode = "";
    private String displayMessageText = "";
    private int displayMessageCode = 0;
    private long displayMessageTimestamp = 0L;
    private int voicemailCount;
    private int unreadChatMessageCount;
    private int unreadSmsMessageCount;
    /**
     * Fallback avatar URI for when the "avatarUri" key is absent. reset() does not touch it.
     */
    private String avatarUri = "android.resource://com.zenvavan.glocomgo/2131231131";
    private String sipProxy = "";
    private String proxyApiVersion = "";
    private String license = "";
    /**
     * "N/A" is both the initial value and the fallback for the "departments" key. reset() leaves
     * it unchanged.
     */
    private String departments = "N/A";
    private boolean completed = false;
    private int pbxCountryPrefix = 0;
    /**
     * -1 means no explicit TCP port. buildSipAddress and buildUserSipAddress then use sipPort
     * instead.
     */
    private int tcpPort = -1;
    /**
     * -1 means no explicit TLS port. The builders then use sipPort + 1 when sipTls is set.
     */
    private int tlsPort = -1;
    private String pbxVersion = "";

    private String presenceStatusMessage = "";
    /**
     * Null until setCustomStatuses is called or the constructor finds stored JSON. save() does not
     * write this list; only setCustomStatuses persists it.
     */
    private ArrayList<ExtensionPresenceCustomStatus> customStatuses = null;
    private String extensionsPwChecksum = "";
    private String proxyAuthVersion = "";
    private boolean allowE164;
    private boolean glocomDeviceSwitch;
    private boolean callHistoryEnabled;
    private boolean mms;
    private long solsaBexSyncTimestamp;
    private long recentsSyncTimestamp;
    private String lastSrvDomainName = "";
    private int pwApiPort;
    /**
     * Persisted as the integer from getCode() and read back through
     * ServerSyncModeFactory.fromCode.
     */
    private ServerSyncMode sipConnectionType = ServerSyncMode.LEGACY;
    private int sipPort;
    private String cmdVoicemail;
    private String cmdMonitoring;
    private String cmdMusicOnHold;
    private boolean sipTls;
    private String cmdVmTransfer;
    private boolean disableChat;
    private boolean cmdGetSmsPermissions;
    private String filedSmsNumber = "";
    private boolean loggedOut;
    private int presenceStatusCode;
    private int presenceStatusIcon;
    private long presenceOnlineStatus;
    private int presenceMobileStatus;
    private long presenceDesktopStatus;
    private long chatSyncTimestamp;
    private int fssMaxFilesize;
    private long voicemailSyncTimestamp;
    private int missedCallCount;
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private String publicKey;
    /**
     * Held in memory only. save() never writes it, so a newly constructed Profile starts with it
     * null until setPrivateKey is called.
     */
    private PrivateKey privateKey;

    /**
     * Long.MAX_VALUE has every bit set except the sign bit, so before any flags arrive all 63 low
     * flag bits read as set. The AtomicLong makes each get/set a single atomic step.
     */
    private AtomicLong featureFlags = new AtomicLong(Long.MAX_VALUE);
    private String latestLogFileName;
    private String lastDialedCallee = "";

    /**
     * Mirror of selected profile values. The constructor fills it, and individual setters keep it
     * in step. Some fields map to setters with different names, such as presenceStatusCode to
     * setUserId and disableChat to setConnected.
     */
    public UserProfileState callSettings = new UserProfileState();

    private boolean meetingEnabledModify = false;
    private boolean meetingEnabledFlag = false;
    private boolean meetingEnabledInLicense = false;
    private boolean meetingSendInviteLink = true;
    private boolean phoneDialerExtensionSource = true;
    private boolean phoneDialerLocalPhoneBookSource = true;
    private boolean phoneDialerSolsaBexSource = true;
    private int themeMode;


    /**
     * Each field is read from prefs with a default. The defaults for presence, file size, API port
     * and connection type match the values reset() restores.
     */
    public Profile(Context context) {
        prefs = context.getSharedPreferences("profile", 0);

        PreferenceManager.getDefaultSharedPreferences(context);

        sslPort = prefs.getString("sslPort", sslPort);
        email = prefs.getString("email", "");
        emailIv = prefs.getString("email_iv", "");
        password = prefs.getString("password", "");
        passwordIv = prefs.getString("password_iv", "");
        serverAddress = prefs.getString("serverAddress", "");
        countryCode = prefs.getString("countryCode", "");
        phoneNumber = prefs.getString("phoneNumber", "");
        extension = prefs.getString("extension", "");
        secret = prefs.getString("secret", "");
        protocolVersion = prefs.getString("protocolVersion", "");
        edition = prefs.getInt("edition", 0);
        completed = prefs.getBoolean("completed", false);
        voicemailCount = prefs.getInt("voicemailCount", 0);
        unreadChatMessageCount = prefs.getInt("unreadChatMessageCount", 0);
        unreadSmsMessageCount = prefs.getInt("unreadSmsMessageCount", 0);
        formattedNumber = prefs.getString("formattedNumber", "");
        avatarUri = prefs.getString("avatarUri", avatarUri);
        sipProxy = prefs.getString("sipProxy", "");
        proxyApiVersion = prefs.getString("KEY_PW_PROXY_API_VERSION", "");
        license = prefs.getString("KEY_LICENSE", "");
        // 5060 is the fallback SIP port. A TLS connection derives sipPort + 1 from it unless
        // tlsPort is set.
        sipPort = prefs.getInt("sipPort", 5060);
        name = prefs.getString("name", "");
        userId = prefs.getString("userId", "");
        departments = prefs.getString("departments", departments);
        international = prefs.getString("international", international);
        // The field starts as null, so when the key is absent this stays null rather than "". The
        // same holds for cmdMonitoring, cmdMusicOnHold and cmdVmTransfer.
        cmdVoicemail = prefs.getString("cmd_voicemail", cmdVoicemail);
        cmdCidList = prefs.getString("cmd_cidlist", cmdCidList);
        cmdMonitoring = prefs.getString("cmd_monitoring", cmdMonitoring);
        cmdMusicOnHold = prefs.getString("cmd_music_on_hold", cmdMusicOnHold);
        sipTls = prefs.getBoolean("glocom_sip_tls", false);
        cmdVmTransfer = prefs.getString("cmd_vm_transfer", cmdVmTransfer);
        disableChat = prefs.getBoolean("glocom_disable_chat", disableChat);
        cmdGetSmsPermissions = prefs.getBoolean("cmd_get_sms_permissions", cmdGetSmsPermissions);
        filedSmsNumber = prefs.getString("filed_sms_number", "");
        // A fresh install with no stored value counts as logged out.
        loggedOut = prefs.getBoolean("loggedOut", true);
        tenantCode = prefs.getString("tenantCode", "");
        displayMessageText = prefs.getString("display_message_text", displayMessageText);
        displayMessageCode = prefs.getInt("display_message_code", displayMessageCode);
        displayMessageTimestamp = prefs.getLong("display_message_timestamp", displayMessageTimestamp);
        missedCallCount = prefs.getInt("missedCallCount", missedCallCount);
        // A missing key yields an empty list, never null.
        phoneNumbers = parsePhoneNumbers(prefs.getString("phoneNumbers", null));
        avatarFileName = prefs.getString("avatarFileName", "");
        publicKey = prefs.getString("publicKey", "");
        // This read replaces the value read from the "sipProxy" key above. save() writes only
        // "glocom_sip_proxy", so that is the key that round-trips.
        sipProxy = prefs.getString("glocom_sip_proxy", "");
        pbxCountryPrefix = prefs.getInt("KEY_PBX_COUNTRY_PREFIX", 0);
        tcpPort = prefs.getInt("KEY_TCP_PORT", -1);
        tlsPort = prefs.getInt("KEY_TLS_PORT", -1);
        pbxVersion = prefs.getString("KEY_PBX_VERSION", "");
        extensionsPwChecksum = prefs.getString("KEY_EXTENSIONS_PW_CHECKSUM", "");
        proxyAuthVersion = prefs.getString("KEY_PW_PROXY_AUTH_VERSION", "");
        presenceStatusCode = prefs.getInt("KEY_PRESENCE_STATUS_CODE", 0);
        presenceStatusMessage = prefs.getString("KEY_PRESENCE_STATUS_MESSAGE", "");
        // Online defaults to 1, desktop to 0 and mobile to 1. reset() restores the same three
        // values.
        presenceOnlineStatus = prefs.getLong("KEY_PRESENCE_ONLINE_STATUS", 1L);
        presenceDesktopStatus = prefs.getLong("KEY_PRESENCE_DESKTOP_STATUS", 0L);
        presenceMobileStatus = prefs.getInt("KEY_PRESENCE_MOBILE_STATUS", 1);
        presenceStatusIcon = prefs.getInt("KEY_PRESENCE_STATUS_ICON", 0);

        // The list is stored as JSON by setCustomStatuses. When the key is absent the field stays
        // null, and it is decoded with the application-wide Gson instance.
        String customStatusesString = prefs.getString("KEY_PRESENCE_CUSTOM_STATUSES", null);
        if (customStatusesString != null) {
            customStatuses = App.getInstance().gson.fromJson(customStatusesString, new TypeToken<List<ExtensionPresenceCustomStatus>>() {
            }.getType());
        }

        chatSyncTimestamp = prefs.getLong("KEY_CHAT_SYNC_TIMESTAMP", 0);
        fssMaxFilesize = prefs.getInt("KEY_FSS_MAX_FILESIZE", 50);
        voicemailSyncTimestamp = prefs.getLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", 0);
        recentsSyncTimestamp = prefs.getLong("KEY_RECENTS_SYNC_TIMESTAMP", 0);
        allowE164 = prefs.getBoolean("KEY_ALLOW_E164", false);
        glocomDeviceSwitch = prefs.getBoolean("KEY_GLOCOM_DEVICE_SWITCH", false);
        callHistoryEnabled = prefs.getBoolean("KEY_CALL_HISTORY_ENABLED", false);
        mms = prefs.getBoolean("KEY_MMS", false);
        solsaBexSyncTimestamp = prefs.getLong("KEY_CENTRAL_PHONE_BOOK_SYNC_TIMESTAMP", 0);
        lastSrvDomainName = prefs.getString("KEY_LAST_SRV_DOMAIN_NAME", "");
        pwApiPort = prefs.getInt("KEY_PW_API_PORT", 10009);
        // Stored code 0 is the default. The factory maps the int back to a ServerSyncMode, and
        // save() stores it again through getCode().
        sipConnectionType = ServerSyncMode.ServerSyncModeFactory.fromCode(prefs.getInt("KEY_SIP_CONNECTION_TYPE", 0));
        // Until setThemeMode and save() store a mode, the value is AppCompatDelegate's
        // "unspecified" night mode.
        themeMode = prefs.getInt("KEY_THEME_MODE", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        lastDialedCallee = prefs.getString("KEY_LAST_DIALED_CALLEE", "");
        // This must run after presenceStatusCode and presenceStatusMessage are loaded, because
        // getPresenceText() reads both fields to build the text handed to callSettings.
        callSettings.setUserProfile(extension, avatarFileName, name, presenceStatusCode, presenceStatusIcon, getPresenceText(), disableChat, cmdGetSmsPermissions, missedCallCount);

        // Reading the flags into the atomic first lets the mirror below receive the same stored
        // value.
        featureFlags.set(prefs.getLong("KEY_FEATURE_FLAGS", Long.MAX_VALUE));
        callSettings.setCallDuration(featureFlags.get());

        // When no name is stored, a fresh one is built on each construction as "<app_name>-<random
        // UUID>.txt". It only becomes stable once save() or setLatestLogFileName persists it.
        latestLogFileName = prefs.getString("KEY_LATEST_LOG_FILE_NAME", context.getString(com.masoudss.lib.R.string.app_name) + "-" + UUID.randomUUID().toString() + ".txt");

        meetingEnabledModify = prefs.getBoolean("KEY_MEETING_ENABLED_MODIFY_FLAG", false);
        meetingEnabledFlag = prefs.getBoolean("KEY_MEETING_ENABLED_FLAG", false);
        meetingEnabledInLicense = prefs.getBoolean("KEY_MEETING_ENABLED_IN_LICENSE_FLAG", false);
        meetingSendInviteLink = prefs.getBoolean("KEY_MEETING_SEND_INVITE_LINK_IN_CHAT", true);
        phoneDialerExtensionSource = prefs.getBoolean("KEY_PHONE_DIALER_EXTENSION_SOURCE_ENABLED", true);
        phoneDialerLocalPhoneBookSource = prefs.getBoolean("KEY_PHONE_DIALER_LOCAL_PHONE_BOOK_SOURCE_ENABLED", true);
        phoneDialerSolsaBexSource = prefs.getBoolean("KEY_PHONE_DIALER_CENTRAL_PHONE_BOOK_SOURCE_ENABLED", true);

        // Copies the meeting and dialer-source flags into callSettings using the same pairing as
        // their individual setters, such as meetingEnabledFlag to setRinging.
        callSettings.setRinging(meetingEnabledFlag);
        callSettings.setHeld(meetingEnabledInLicense);
        callSettings.setRecording(meetingEnabledModify);
        callSettings.setVideoEnabled(meetingSendInviteLink);
        callSettings.setSpeakerOn(phoneDialerExtensionSource);
        callSettings.setCameraOn(phoneDialerLocalPhoneBookSource);
        callSettings.setAvailable(phoneDialerSolsaBexSource);
    }

    /**
     * Produces a JSON array of {"label", "number"} objects, the format parsePhoneNumbers reads
     * back. An empty list gives "[]". The list must not be null, because the for-each would throw.
     */
    private String serializePhoneNumbers(List<PhoneNumber> items) {
        JsonArray arr = new JsonArray();

        for (PhoneNumber item : items) {
            JsonObject obj = new JsonObject();
            obj.addProperty("label", item.label);
            obj.addProperty("number", item.phoneNumber);
            arr.add(obj);
        }

        return arr.toString();
    }

    /**
     * Reverses serializePhoneNumbers. A null string returns a new empty list. Otherwise every
     * array element must be an object with "label" and "number" entries, or the
     * getAsJsonObject/get/getAsString chain throws. For example, "[]" gives an empty list.
     */
    private List<PhoneNumber> parsePhoneNumbers(String contentsString) {
        List<PhoneNumber> phoneNumbers = new ArrayList<>();

        if (contentsString == null) {
            return phoneNumbers;
        }

        JsonArray arr = App.getInstance().gson.fromJson(contentsString, JsonArray.class);

        for (JsonElement jsonElement : arr) {
            phoneNumbers.add(new PhoneNumber(
                    jsonElement.getAsJsonObject().get("label").getAsString(),
                    jsonElement.getAsJsonObject().get("number").getAsString())
            );
        }

        return phoneNumbers;
    }

    /**
     * Builds a new array on each call, so a caller can change the returned array without affecting
     * later calls.
     */
    public static String[] getAllowedMimeTypes() {
        String[] list = {
                "audio/mpeg",
                "audio/ogg", //  .oga, .ogg
                "audio/amr",
                "application/pdf",
                "text/plain",
                "video/mp4",
                "image/jpeg", // .jpeg, .jpg,
                "image/png", // .png
                "image/gif"
        };
        return list;
    }

    public static String buildPasswordRecoveryUrl(String host) {
        return "https://" + host + "/password-recovery/";
    }

    public String getLicense() {
        return license;
    }

    public boolean isSipTls() {
        return sipTls;
    }

    /**
     * Stores the caller's list reference itself. save() later serializes whatever that list holds,
     * and a null list would make save() throw.
     */
    public Profile setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        return this;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    /**
     * Clears the session state in memory only; call save() afterwards to persist the cleared
     * values. Fields not listed here are kept, among them email, emailIv, serverAddress, sslPort,
     * sipPort, avatar, departments, phoneNumbers, keys, themeMode, lastSrvDomainName,
     * latestLogFileName, pbxCountryPrefix, the three dialer-source flags and the other meeting
     * flags.
     */
    public Profile reset() {
        this.password = "";
        this.passwordIv = "";
        this.countryCode = "";
        this.phoneNumber = "";
        this.extension = "";
        this.secret = "";
        this.userId = "";
        this.protocolVersion = "";
        this.edition = 0;
        this.completed = false;
        this.voicemailCount = 0;
        this.unreadChatMessageCount = 0;
        this.unreadSmsMessageCount = 0;
        this.formattedNumber = "";
        this.sipProxy = "";
        this.proxyApiVersion = "";
        this.license = "";
        this.name = "";
        this.international = "";
        this.cmdVoicemail = "";
        this.cmdVmTransfer = "";
        this.cmdCidList = "";
        this.cmdMonitoring = "";
        this.cmdMusicOnHold = "";
        this.sipTls = false;
        this.disableChat = false;
        this.cmdGetSmsPermissions = false;
        this.filedSmsNumber = "";
        // tenantCode is reloaded from disk rather than cleared. The last saved tenant code
        // therefore survives a reset, and any unsaved in-memory change to it is dropped.
        this.tenantCode = prefs.getString("tenantCode", "");
        this.displayMessageText = "";
        this.displayMessageCode = 0;
        this.displayMessageTimestamp = 0L;
        this.loggedOut = true;
        this.tlsPort = -1;
        this.tcpPort = -1;
        this.extensionsPwChecksum = "";
        this.pbxVersion = "";
        this.presenceStatusCode = 0;
        this.presenceStatusMessage = "";
        this.presenceStatusIcon = 0;
        this.presenceOnlineStatus = 1;
        this.presenceMobileStatus = 1;
        this.presenceDesktopStatus = 0;
        // Only the in-memory list is dropped. The "KEY_PRESENCE_CUSTOM_STATUSES" entry stays on
        // disk, because save() does not write it, so the next constructor reads the old list back.
        this.customStatuses = null;
        this.chatSyncTimestamp = 0L;
        this.fssMaxFilesize = 50;
        this.voicemailSyncTimestamp = 0L;
        this.proxyAuthVersion = "";
        this.allowE164 = false;
        this.glocomDeviceSwitch = false;
        this.callHistoryEnabled = false;
        this.mms = false;
        this.missedCallCount = 0;
        this.recentsSyncTimestamp = 0;
        this.solsaBexSyncTimestamp = 0;
        this.pwApiPort = 10009;
        this.sipConnectionType = ServerSyncMode.LEGACY;
        this.featureFlags.set(Long.MAX_VALUE);
        this.lastDialedCallee = "";
        // Only this meeting flag returns to its default here; meetingEnabledFlag,
        // meetingEnabledInLicense and meetingEnabledModify keep their values.
        this.meetingSendInviteLink = true;

        // The mirror is reset on its own terms. It is not refilled from the cleared fields above.
        callSettings.reset();

        return this;
    }

    public Profile setPresenceDesktopStatus(long presenceDesktopStatus) {
        this.presenceDesktopStatus = presenceDesktopStatus;
        return this;
    }

    public String getCmdMusicOnHold() {
        return cmdMusicOnHold;
    }

    /**
     * Writes every persisted field in one editor. apply() updates the in-memory preferences at
     * once and writes to disk in the background. customStatuses and privateKey are not written
     * here.
     */
    public void save() {

       prefs.edit()
                .putString("sslPort", sslPort)
                .putString("email", email)
                .putString("email_iv", emailIv)
                .putString("password", password)
                .putString("password_iv", passwordIv)
                .putString("name", name)
                .putString("userId", userId)
                .putString("serverAddress", serverAddress)
                .putString("countryCode", countryCode)
                .putString("phoneNumber", phoneNumber)
                .putString("extension", extension)
                .putString("secret", secret)
                .putString("protocolVersion", protocolVersion)
                .putInt("edition", edition)
                .putBoolean("completed", completed)
                .putBoolean("loggedOut", loggedOut)
                .putString("international", international)
                .putString("cmd_voicemail", cmdVoicemail)
                .putString("cmd_vm_transfer", cmdVmTransfer)
                .putString("cmd_cidlist", cmdCidList)
                .putString("cmd_monitoring", cmdMonitoring)
                .putString("cmd_music_on_hold", cmdMusicOnHold)
                .putString("glocom_sip_proxy", sipProxy)
                .putString("avatarUri", avatarUri)
                .putString("KEY_PW_PROXY_API_VERSION", proxyApiVersion)
                .putString("KEY_LICENSE", license)
                .putBoolean("glocom_disable_chat", disableChat)
                .putBoolean("cmd_get_sms_permissions", cmdGetSmsPermissions)
                .putString("filed_sms_number", filedSmsNumber)
                .putInt("voicemailCount", voicemailCount)
                .putInt("unreadChatMessageCount", unreadChatMessageCount)
                .putInt("unreadSmsMessageCount", unreadSmsMessageCount)
                .putString("formattedNumber", formattedNumber)
                .putString("departments", departments)
                .putString("phoneNumbers", serializePhoneNumbers(phoneNumbers))
                .putString("email", email)
                .putString("tenantCode", tenantCode)
                .putString("display_message_text", displayMessageText)
                .putInt("display_message_code", displayMessageCode)
                .putLong("display_message_timestamp", displayMessageTimestamp)
                .putInt("missedCallCount", missedCallCount)
                .putString("avatarFileName", avatarFileName)
                .putString("publicKey", publicKey)
                .putBoolean("glocom_sip_tls", sipTls)
                .putInt("KEY_PBX_COUNTRY_PREFIX", pbxCountryPrefix)
                .putInt("sipPort", sipPort)
                .putInt("KEY_TCP_PORT", tcpPort)
                .putInt("KEY_TLS_PORT", tlsPort)
                .putString("KEY_EXTENSIONS_PW_CHECKSUM", extensionsPwChecksum)
                .putString("KEY_PBX_VERSION", pbxVersion)
                .putInt("KEY_PRESENCE_STATUS_CODE", presenceStatusCode)
                .putString("KEY_PRESENCE_STATUS_MESSAGE", presenceStatusMessage)
                .putLong("KEY_PRESENCE_ONLINE_STATUS", presenceOnlineStatus)
                .putLong("KEY_PRESENCE_DESKTOP_STATUS", presenceDesktopStatus)
                .putInt("KEY_PRESENCE_MOBILE_STATUS", presenceMobileStatus)
                .putInt("KEY_PRESENCE_STATUS_ICON", presenceStatusIcon)
                .putLong("KEY_CHAT_SYNC_TIMESTAMP", chatSyncTimestamp)
                .putInt("KEY_FSS_MAX_FILESIZE", fssMaxFilesize)
                .putLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", voicemailSyncTimestamp)
                .putString("KEY_PW_PROXY_AUTH_VERSION", proxyAuthVersion)
                .putBoolean("KEY_ALLOW_E164", allowE164)
                .putBoolean("KEY_GLOCOM_DEVICE_SWITCH", glocomDeviceSwitch)
                .putLong("KEY_RECENTS_SYNC_TIMESTAMP", recentsSyncTimestamp)
                .putBoolean("KEY_CALL_HISTORY_ENABLED", callHistoryEnabled)
                .putBoolean("KEY_MMS", mms)
                .putLong("KEY_CENTRAL_PHONE_BOOK_SYNC_TIMESTAMP", solsaBexSyncTimestamp)
                .putString("KEY_LAST_SRV_DOMAIN_NAME", lastSrvDomainName)
                .putInt("KEY_PW_API_PORT", pwApiPort)
                .putInt("KEY_SIP_CONNECTION_TYPE", sipConnectionType.getCode())
                .putInt("KEY_THEME_MODE", themeMode)
                .putLong("KEY_FEATURE_FLAGS", featureFlags.get())
                .putString("KEY_LATEST_LOG_FILE_NAME", latestLogFileName)
                .putString("KEY_LAST_DIALED_CALLEE", lastDialedCallee)
                .putBoolean("KEY_MEETING_ENABLED_MODIFY_FLAG", meetingEnabledModify)
                .putBoolean("KEY_MEETING_ENABLED_FLAG", meetingEnabledFlag)
                .putBoolean("KEY_MEETING_ENABLED_IN_LICENSE_FLAG", meetingEnabledInLicense)
                .putBoolean("KEY_MEETING_SEND_INVITE_LINK_IN_CHAT", meetingSendInviteLink)
                .putBoolean("KEY_PHONE_DIALER_EXTENSION_SOURCE_ENABLED", phoneDialerExtensionSource)
                .putBoolean("KEY_PHONE_DIALER_LOCAL_PHONE_BOOK_SOURCE_ENABLED", phoneDialerLocalPhoneBookSource)
                .putBoolean("KEY_PHONE_DIALER_CENTRAL_PHONE_BOOK_SOURCE_ENABLED", phoneDialerSolsaBexSource)
                .apply();
    }

    public Profile setPresenceMobileStatus(int presenceMobileStatus) {
        this.presenceMobileStatus = presenceMobileStatus;
        return this;
    }

    /**
     * Returns "" instead of null, since setName accepts null.
     */
    public String getName() {
        return name==null ? "" : name;
    }

    /**
     * Writes the JSON with commit(), which blocks until the disk write finishes, before updating
     * the field. A null list is stored as the JSON literal "null", which the constructor then
     * reads back as null.
     */
    public void setCustomStatuses(ArrayList<ExtensionPresenceCustomStatus> customStatuses) {
        prefs.edit().putString("KEY_PRESENCE_CUSTOM_STATUSES", App.getInstance().gson.toJson(customStatuses)).commit();
        this.customStatuses = customStatuses;
    }

    public Profile setPresenceOnlineStatus(long presenceOnlineStatus) {
        this.presenceOnlineStatus = presenceOnlineStatus;
        return this;
    }

    public String getPbxVersion() {
        return pbxVersion;
    }

    /**
     * The presence text depends on the code, so both the code and the recomputed text are pushed
     * to callSettings. The change is persisted only by a later save().
     */
    public Profile setPresenceStatusCode(int presenceStatusCode) {
        this.presenceStatusCode = presenceStatusCode;
        callSettings.setUserId(presenceStatusCode);
        callSettings.setPresenceText(getPresenceText());
        return this;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Persists this key immediately with the blocking commit(), unlike the voicemail and recents
     * timestamps, which use the non-blocking apply().
     */
    public Profile setChatSyncTimestamp(long chatSyncTimestamp) {
        this.chatSyncTimestamp = chatSyncTimestamp;

        prefs.edit().putLong("KEY_CHAT_SYNC_TIMESTAMP", chatSyncTimestamp).commit();

        return this;
    }

    /**
     * The icon value is mirrored through callSettings.setUserRole.
     */
    public Profile setPresenceStatusIcon(int presenceStatusIcon) {
        this.presenceStatusIcon = presenceStatusIcon;
        callSettings.setUserRole(presenceStatusIcon);
        return this;
    }

    public String getPasswordIv() {
        return passwordIv;
    }

    /**
     * Updates the atomic and the mirror through updateFeatureFlags, then persists only this key
     * with apply(). Calling updateFeatureFlags alone leaves the disk value unchanged until save().
     */
    public void setFeatureFlags(long featureFlags) {
        updateFeatureFlags(featureFlags);
        prefs.edit().putLong("KEY_FEATURE_FLAGS", featureFlags).apply();
    }

    /**
     * Recomputes the presence text for callSettings, because a non-empty message replaces the
     * code-based text.
     */
    public Profile setPresenceStatusMessage(String presenceStatusMessage) {
        this.presenceStatusMessage = presenceStatusMessage;
        callSettings.setPresenceText(getPresenceText());
        return this;
    }

    /**
     * Persists only this key right away, with apply().
     */
    public Profile setVoicemailSyncTimestamp(long voicemailSyncTimestamp) {
        this.voicemailSyncTimestamp = voicemailSyncTimestamp;

        prefs.edit().putLong("KEY_VOICEMAIL_SYNC_TIMESTAMP", voicemailSyncTimestamp).apply();

        return this;
    }

    /**
     * Memory only; save() does not store the key, so it is lost when a new Profile is constructed.
     */
    public Profile setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public int getPbxCountryPrefix() {
        return pbxCountryPrefix;
    }

    /**
     * The file name is mirrored into callSettings.setUserAvatar.
     */
    public Profile setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
        callSettings.setUserAvatar(avatarFileName);
        return this;
    }

    public Profile setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Profile setCallHistoryEnabled(boolean callHistoryEnabled) {
        this.callHistoryEnabled = callHistoryEnabled;
        return this;
    }

    public Profile setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Persists only this key right away, with apply().
     */
    public Profile setRecentsSyncTimestamp(long recentsSyncTimestamp) {
        this.recentsSyncTimestamp = recentsSyncTimestamp;

        prefs.edit().putLong("KEY_RECENTS_SYNC_TIMESTAMP", recentsSyncTimestamp).apply();

        return this;
    }

    /**
     * Unlike most setters this returns nothing, so it cannot be chained. The port is written only
     * by save().
     */
    public void setPwApiPort(int pwApiPort) {
        this.pwApiPort = pwApiPort;
    }

    public ArrayList<ExtensionPresenceCustomStatus> getCustomStatuses() {
        return customStatuses;
    }

    public Profile setCmdMonitoring(String cmdMonitoring) {
        this.cmdMonitoring = cmdMonitoring;
        return this;
    }

    public Profile setProxyApiVersion(String proxyApiVersion) {
        this.proxyApiVersion = proxyApiVersion;
        return this;
    }

    public int getPresenceStatusCode() {
        return presenceStatusCode;
    }

    public Profile setCmdCidList(String cmdCidList) {
        this.cmdCidList = cmdCidList;
        return this;
    }

    public Profile setProxyAuthVersion(String proxyAuthVersion) {
        this.proxyAuthVersion = proxyAuthVersion;
        return this;
    }

    public int getPresenceStatusIcon() {
        return presenceStatusIcon;
    }

    public void setSolsaBexSyncTimestamp(long solsaBexSyncTimestamp) {
        this.solsaBexSyncTimestamp = solsaBexSyncTimestamp;
    }

    public Profile setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getPresenceStatusMessage() {
        return presenceStatusMessage;
    }

    /**
     * The flag is mirrored through callSettings.setConnected.
     */
    public Profile setDisableChat(boolean disableChat) {
        this.disableChat = disableChat;
        callSettings.setConnected(disableChat);
        return this;
    }

    public Profile setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    /**
     * A non-empty custom message wins. Otherwise the code selects a string resource: 1 gives busy,
     * 2 dnd and 3 away, and any other code, including 0 or a negative one, gives available. For
     * example, an empty message with code 2 returns the app's presence_dnd string. The text is
     * read from App's resources at call time, so it follows the current locale.
     */
    public String getPresenceText() {
        if (presenceStatusMessage != null && !presenceStatusMessage.isEmpty()) {
            return presenceStatusMessage == null ? "" : presenceStatusMessage;
        }

        int statusMessage = R.string.presence_available;

        switch (presenceStatusCode) {
            case 1:
                statusMessage = R.string.presence_busy;
                break;
            case 2:
                statusMessage = R.string.presence_dnd;
                break;
            case 3:
                statusMessage = R.string.presence_away;
                break;
        }

        return App.getInstance().getString(statusMessage);
    }

    public Profile setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public Profile setSipConnectionType(ServerSyncMode sipConnectionType) {
        this.sipConnectionType = sipConnectionType;
        return this;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Profile setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public Profile setSipPort(int sipPort) {
        this.sipPort = sipPort;
        return this;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Profile setDepartments(String departments) {
        this.departments = departments;
        return this;
    }

    public Profile setSipProxy(String sipProxy) {
        this.sipProxy = sipProxy;
        return this;
    }

    public int getPwApiPort() {
        return pwApiPort;
    }

    public Profile setDisplayMessageCode(int displayMessageCode) {
        this.displayMessageCode = displayMessageCode;
        return this;
    }

    /**
     * The flag is mirrored through callSettings.setMuted.
     */
    public Profile setCmdGetSmsPermissions(boolean cmdGetSmsPermissions) {
        this.cmdGetSmsPermissions = cmdGetSmsPermissions;
        callSettings.setMuted(cmdGetSmsPermissions);
        return this;
    }

    public String getProxyApiVersion() {
        return proxyApiVersion;
    }

    public Profile setDisplayMessageText(String displayMessageText) {
        this.displayMessageText = displayMessageText;
        return this;
    }

    public Profile setFiledSmsNumber(String filedSmsNumber) {
        this.filedSmsNumber = filedSmsNumber;
        return this;
    }

    public String getProxyAuthVersion() {
        return proxyAuthVersion;
    }

    public Profile setDisplayMessageTimestamp(long displayMessageTimestamp) {
        this.displayMessageTimestamp = displayMessageTimestamp;
        return this;
    }

    public Profile setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
        return this;
    }

    /**
     * Uses only its arguments, not the stored fields. For example, port 5061, host "h" and forTLS
     * true give "sip:h:5061;transport=tls". Any false forTLS gives ";transport=tcp".
     */
    public String buildSipUri(int sipPort, String sipHost, boolean forTLS) {
        return "sip:" + sipHost + ":" + sipPort + (forTLS ? ";transport=tls" : ";transport=tcp");
    }

    public Profile setAllowE164(boolean allowE164) {
        this.allowE164 = allowE164;
        return this;
    }

    public Profile setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
        return this;
    }

    /**
     * The port starts at sipPort, and tcpPort replaces it when it is not -1. With sipTls set,
     * tcpPort is ignored: sipPort + 1 is used, or tlsPort if set. Example: sipPort 5060, tcpPort
     * -1, tlsPort -1 and sipTls true give "sip:<server>:5061;transport=tls". The proxy host is
     * used only when useProxy is true and sipProxy is non-empty.
     */
    public String buildSipAddress(boolean useProxy) {
        int sipPort = this.sipPort;
        if (tcpPort > -1) sipPort = tcpPort;

        String transport = ";transport=tcp";

        if (sipTls) {
            sipPort = this.sipPort + 1;
            if (tlsPort > -1) sipPort = tlsPort;
            transport = ";transport=tls";
        }

        if (useProxy && !TextUtils.isEmpty(sipProxy))
            return "sip:" + sipProxy + ":" + sipPort + transport;

        return "sip:" + serverAddress + ":" + sipPort + transport;
    }

    public Profile setEmail(String email) {
        this.email = email;
        return this;
    }

    public Profile setThemeMode(int themeMode) {
        this.themeMode = themeMode;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public Profile setEmailIv(String emailIv) {
        this.emailIv = emailIv;
        return this;
    }

    public Profile setSipTls(boolean sipTls) {
        this.sipTls = sipTls;
        return this;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Profile setExtension(String extension) {
        this.extension = extension;
        callSettings.setUserExtension(extension);
        return this;
    }

    public Profile setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
        return this;
    }

    public ServerSyncMode getSipConnectionType() {
        return sipConnectionType;
    }

    public Profile setExtensionsPwChecksum(String extensionsPwChecksum) {
        this.extensionsPwChecksum = extensionsPwChecksum;
        return this;
    }

    public Profile setUnreadChatMessageCount(int unreadChatMessageCount) {
        this.unreadChatMessageCount = unreadChatMessageCount;
        return this;
    }

    /**
     * Takes the mode as a parameter instead of reading the stored sipConnectionType. The proxy is
     * returned only for LEGACY with a non-empty sipProxy; every other case returns serverAddress.
     */
    public String getSipServerAddress(ServerSyncMode sipConnectionType) {
        if (sipConnectionType == ServerSyncMode.LEGACY && !TextUtils.isEmpty(sipProxy))
            return sipProxy;

        return serverAddress;
    }

    /**
     * Updates the in-memory flags and the callSettings mirror only. Persistence needs
     * setFeatureFlags or save().
     */
    public Profile updateFeatureFlags(long featureFlags) {
        this.featureFlags.set(featureFlags);
        callSettings.setCallDuration(featureFlags);
        return this;
    }

    public Profile setUnreadSmsMessageCount(int unreadSmsMessageCount) {
        this.unreadSmsMessageCount = unreadSmsMessageCount;
        return this;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    /**
     * Uses sipPort alone and ignores the tcpPort and tlsPort overrides. For example, 5060 with TLS
     * gives 5061, and without TLS gives 5060.
     */
    public int getEffectiveSipPort() {
        return isSipTls() ? sipPort + 1 : sipPort;
    }

    public Profile setFssMaxFilesize(int fssMaxFilesize) {
        this.fssMaxFilesize = fssMaxFilesize;
        return this;
    }

    public Profile setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public String getSipProxy() {
        return sipProxy;
    }

    public Profile setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
        return this;
    }

    public Profile setVoicemailCount(int voicemailCount) {
        this.voicemailCount = voicemailCount;
        return this;
    }

    public long getRecentsSyncTimestamp() {
        return recentsSyncTimestamp;
    }

    /**
     * Joins the two with no separator. Tenant "t1" and extension "100" give "t1100", and an empty
     * tenant gives just the extension.
     */
    public String getTenantAndExtension() {
        return tenantCode + extension;
    }

    public Profile setGlocomDeviceSwitch(boolean glocomDeviceSwitch) {
        this.glocomDeviceSwitch = glocomDeviceSwitch;
        return this;
    }

    public Profile setCmdVoicemail(String cmdVoicemail) {
        this.cmdVoicemail = cmdVoicemail;
        return this;
    }

    public String getCmdMonitoring() {
        return cmdMonitoring;
    }

    public Profile setInternational(String international) {
        this.international = international;
        return this;
    }

    public Profile setCmdVmTransfer(String cmdVmTransfer) {
        this.cmdVmTransfer = cmdVmTransfer;
        return this;
    }

    public String getCmdCidList() {
        return cmdCidList;
    }

    public String getFiledSmsNumber() {
        return filedSmsNumber;
    }

    /**
     * Calls save(), so this rewrites every persisted field, not just this one.
     */
    public void setLastDialedCallee(String lastDialedCallee) {
        this.lastDialedCallee = lastDialedCallee;
        save();
    }

    public long getSolsaBexSyncTimestamp() {
        return solsaBexSyncTimestamp;
    }

    public String getSslPort() {
        return sslPort;
    }

    /**
     * Memory only; the value reaches disk only through a later save().
     */
    public void setLastSrvDomainName(String lastSrvDomainName) {
        this.lastSrvDomainName = lastSrvDomainName;
    }

    public long getChatSyncTimestamp() {
        return chatSyncTimestamp;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * Calls save(), so this rewrites every persisted field along with the new file name.
     */
    public void setLatestLogFileName(String latestLogFileName) {
        this.latestLogFileName = latestLogFileName;
        save();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Profile setLicense(String license) {
        this.license = license;
        return this;
    }

    public String getDepartments() {
        return departments;
    }

    public int getThemeMode() {
        return themeMode;
    }

    public Profile setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
        return this;
    }

    public int getDisplayMessageCode() {
        return displayMessageCode;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public Profile setMms(boolean mms) {
        this.mms = mms;
        return this;
    }

    public String getDisplayMessageText() {
        return displayMessageText;
    }

    public int getUnreadChatMessageCount() {
        return unreadChatMessageCount;
    }

    /**
     * Mirrors the flag through callSettings.setRinging, then calls save() to persist the whole
     * profile.
     */
    public void setMeetingEnabledFlag(boolean meetingEnabledFlag) {
        this.meetingEnabledFlag = meetingEnabledFlag;
        callSettings.setRinging(meetingEnabledFlag);
        save();
    }

    public long getDisplayMessageTimestamp() {
        return displayMessageTimestamp;
    }

    public int getUnreadSmsMessageCount() {
        return unreadSmsMessageCount;
    }

    /**
     * Mirrors the flag through callSettings.setHeld, then calls save() to persist the whole
     * profile.
     */
    public void setMeetingEnabledInLicense(boolean meetingEnabledInLicense) {
        this.meetingEnabledInLicense = meetingEnabledInLicense;
        callSettings.setHeld(meetingEnabledInLicense);
        save();
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Mirrors the flag through callSettings.setRecording, then calls save() to persist the whole
     * profile.
     */
    public void setMeetingEnabledModify(boolean meetingEnabledModify) {
        this.meetingEnabledModify = meetingEnabledModify;
        callSettings.setRecording(meetingEnabledModify);
        save();
    }

    public String getEmailIv() {
        return emailIv;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    /**
     * Mirrors the flag through callSettings.setVideoEnabled, then calls save() to persist the
     * whole profile.
     */
    public void setMeetingSendInviteLink(boolean meetingSendInviteLink) {
        this.meetingSendInviteLink = meetingSendInviteLink;
        callSettings.setVideoEnabled(meetingSendInviteLink);
        save();
    }

    public String getExtension() {
        return extension;
    }

    public String getCmdVoicemail() {
        return cmdVoicemail;
    }

    public static class Editions {
    }

    /**
     * The count is mirrored through callSettings.setUserState. It is persisted only by a later
     * save().
     */
    public Profile setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
        callSettings.setUserState(missedCallCount);
        return this;
    }

    public String getExtensionsPwChecksum() {
        return extensionsPwChecksum;
    }

    public String getCmdVmTransfer() {
        return cmdVmTransfer;
    }

    public Profile setCmdMusicOnHold(String cmdMusicOnHold) {
        this.cmdMusicOnHold = cmdMusicOnHold;
        return this;
    }

    public long getFeatureFlags() {
        return featureFlags.get();
    }

    public boolean isGlocomDeviceSwitch() {
        return glocomDeviceSwitch;
    }

    public Profile setName(String name) {
        this.name = name;
        callSettings.setUserName(name);
        return this;
    }

    public int getFssMaxFilesize() {
        return fssMaxFilesize;
    }

    /**
     * The pre-increment means the mirror receives the new count; for example, 2 becomes 3 and
     * setUserState(3) is called. Nothing is written to disk here.
     */
    public Profile incrementMissedCallCount() {
        callSettings.setUserState(++missedCallCount);
        return this;
    }

    public Profile setPbxVersion(String pbxVersion) {
        this.pbxVersion = pbxVersion;
        return this;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public boolean isCallHistoryEnabled() {
        return callHistoryEnabled;
    }

    public Profile setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Like buildSipUri, but with getTenantAndExtension() as the user part. For example, tenant
     * "t1", extension "100", host "h", port 5060 and forTLS false give
     * "sip:t1100@h:5060;transport=tcp".
     */
    public String buildUserSipUri(int sipPort, String sipHost, boolean forTLS) {
        return "sip:" + getTenantAndExtension() + "@" + sipHost + ":" + sipPort + (forTLS ? ";transport=tls" : ";transport=tcp");
    }

    public boolean isDisableChat() {
        return disableChat;
    }

    public Profile setPasswordIv(String passwordIv) {
        this.passwordIv = passwordIv;
        return this;
    }

    /**
     * Uses the same port and transport rules as buildSipAddress, with the tenant+extension as the
     * user part. Example: sipTls false, tcpPort 5080, useProxy false and extension "100" with no
     * tenant give "sip:100@<server>:5080;transport=tcp".
     */
    public String buildUserSipAddress(boolean useProxy) {
        int sipPort = this.sipPort;
        if (tcpPort > -1) sipPort = tcpPort;

        String transport = ";transport=tcp";

        if (sipTls) {
            sipPort = this.sipPort + 1;
            if (tlsPort > -1) sipPort = tlsPort;
            transport = ";transport=tls";
        }

        if (useProxy && !TextUtils.isEmpty(sipProxy))
            return "sip:" + getTenantAndExtension() + "@" + sipProxy + ":" + sipPort + transport;

        return "sip:" + getTenantAndExtension() + "@" + serverAddress + ":" + sipPort + transport;
    }

    public Profile setPbxCountryPrefix(int pbxCountryPrefix) {
        this.pbxCountryPrefix = pbxCountryPrefix;
        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getInternational() {
        return international;
    }

    public boolean isAllowE164() {
        return allowE164;
    }

    /**
     * Mirrors the flag through callSettings.setAvailable, then calls save() to persist the whole
     * profile.
     */
    public void setPhoneDialerSolsaBexSource(boolean phoneDialerSolsaBexSource) {
        this.phoneDialerSolsaBexSource = phoneDialerSolsaBexSource;
        callSettings.setAvailable(phoneDialerSolsaBexSource);
        save();
    }

    public String getLastDialedCallee() {
        return lastDialedCallee;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    /**
     * Mirrors the flag through callSettings.setSpeakerOn, then calls save() to persist the whole
     * profile.
     */
    public void setPhoneDialerExtensionSource(boolean phoneDialerExtensionSource) {
        this.phoneDialerExtensionSource = phoneDialerExtensionSource;
        callSettings.setSpeakerOn(phoneDialerExtensionSource);
        save();
    }

    public String getLastSrvDomainName() {
        return lastSrvDomainName;
    }

    public boolean isMms() {
        return mms;
    }

    /**
     * Mirrors the flag through callSettings.setCameraOn, then calls save() to persist the whole
     * profile.
     */
    public void setPhoneDialerLocalPhoneBookSource(boolean phoneDialerLocalPhoneBookSource) {
        this.phoneDialerLocalPhoneBookSource = phoneDialerLocalPhoneBookSource;
        callSettings.setCameraOn(phoneDialerLocalPhoneBookSource);
        save();
    }

    public String getLatestLogFileName() {
        return latestLogFileName;
    }

    public boolean isCmdGetSmsPermissions() {
        return cmdGetSmsPermissions;
    }

    /**
     * Sets the single stored number, separate from the phoneNumbers list. It is persisted only by
     * save().
     */
    public Profile setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

}
