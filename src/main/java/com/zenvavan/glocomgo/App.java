/*
 * Sets up the process-wide state for the app and holds it for other code to share through the
 * static instance. onCreate builds that state in order: Gson, the profile, the Room database with
 * its migrations, the shared status observables, fonts, navigation settings, and the process and
 * activity lifecycle observers. Most other members read instance, profile, prefs or roomDb, so
 * they must not run before onCreate has set them. In-memory maps of extensions and presence back
 * filterExtensions and findExtensionByPhone. The class also owns the Pjsua stack, the Wi-Fi and
 * CPU locks, and a stop of background services 15 seconds after the app leaves the foreground.
 * Logout wipes stored data on a background thread and then opens the login screen.
 */
package com.zenvavan.glocomgo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.DelegatingWorkerFactory;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.notification.ConnectionStatus;
import notification.MeetingConnectorApi;
import app.notification.NotificationHelper;
import notification.ObservableR;
import notification.ObservableT;
import notification.ObservableU;

import adapters.UriTypeAdapter;
import base.BaseApplication;
import app.call.AvatarHashes;
import app.call.CallsManager;
import app.call.ConferencesManager;
import call.ContactsCache;
import chat.DbMigrations;
import app.chat.Extension;
import app.contacts2.ContactMapper;
import contactsync.ContactSyncWorkerFactory;
import database.DatabaseHelper;
import dispatchers.AppDispatchers;
import events.StopServicesEvent;
import meeting.MeetingStarter;
import navigation.NavItem;
import navigation.NavSettings;
import app.api.HeaderInterceptor;
import app.api.SolsaBexApi;
import app.settings.PhoneNumber;
import util.AccountMode;
import app.util.AppUtils;
import util.Hashing;
import app.crypto.CredentialVault;
import app.util.Logger;

import com.zenvavan.glocomgo.api.ApiClient;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.ChatFetchedMessageTypeModelDeserializer;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.RoomDb;
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.phone.call.ExternalCallIntentHandlerActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.CryptoUtils;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.HttpClientProvider;
import com.zenvavan.glocomgo.workers.ClearMediaStorageWorker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.snetconnect.mobile6.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.utils.PjSipException;

public class App extends BaseApplication implements Configuration.Provider {
    /**
     * Preference key for the navigation-settings version that was last applied. A missing value
     * reads as 1 in onCreate.
     */
    private static final String CURRENT_VER = "CURRENT_VER";

    /**
     * Assigned at the start of onCreate and null before that. Both getInstance and get return it.
     */
    public static App instance;

    public static String TAG = App.class.getSimpleName();

    public SharedPreferences prefs;
    public ConferencesManager contactsStore;
    public CallsManager presenceStore;
    public PwService pwService;

    public DashboardResponse dashboard;

    /**
     * While true, resumed activities are not sent to the biometric screen. The foreground observer
     * clears it once the app has spent more than 60 seconds in the background.
     */
    public boolean biometricPending;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AppExecutors executors;

    public Typeface regularTypeface;
    public Typeface boldTypeface;
    public ContactsCache contactsCache;
    /**
     * Single-thread executor. startPjsip uses it to run destroyPjsip, so teardowns of the SIP
     * stack run one at a time and off the caller's thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Created by the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs App, which is the main thread for an Application.
     */
    private StopServicesHandler stopServicesHandler = new StopServicesHandler();
    /**
     * Time of the last move to the background. It is recorded only while biometricPending is set
     * and is compared against 60 seconds on return.
     */
    private long pausedAtMillis;

    public boolean pendingFlag;

    public static DatabaseHelper dbHelper;

    public NavSettings navSettings;
    /**
     * Static flag that the process lifecycle observer updates. StopServicesHandler reads it to
     * decide whether to stop or reschedule.
     */
    public static boolean inForeground;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by cacheExtensions and keyed by extension number. It is the source list for
     * filterExtensions and findExtensionByPhone. A null key throws NullPointerException in
     * ConcurrentHashMap.
     */
    public ConcurrentHashMap<String, Extension> extensionsByNumber = new ConcurrentHashMap<>();
    /**
     * Keyed by extension number. The sort comparator in filterExtensions reads it, and a number
     * with no entry ranks as status 0.
     */
    public ConcurrentHashMap<String, ExtensionPresence> presenceByNumber = new ConcurrentHashMap<>();
    /**
     * Keyed by user id and filled together with extensionsByNumber.
     */
    public ConcurrentHashMap<String, Extension> extensionsById = new ConcurrentHashMap<>();
    /** Avatar hashes of the extensions above, by number (the call screens read them). */
    public AvatarHashes avatarHashes = new AvatarHashes(extensionsByNumber);

    /**
     * Static, built once in onCreate. getRoomDb, getRoomDatabase and getDatabase all return this
     * same instance.
     */
    public static RoomDb roomDb;

    public App() {
        // Runs when the Application object is constructed, which is before onCreate and before
        // instance is set.
        AccountMode.init();
        biometricPending = false;
        pausedAtMillis = 0;
    }

    public static App getInstance() {
        return instance;
    }

    public static App get() {
        return instance;
    }

    /**
     * Writes the caller-ID preference only when it is missing or empty, which is the case on first
     * start and after clearUserData resets it. It copies the profile's extension and posts a
     * change event. It needs prefs and profile, so it runs at the end of onCreate.
     */
    private void storeCallerIdNumber() {
        if (prefs.getString("CALLER_ID_NUMBER", "").isEmpty()) {
            prefs.edit().putString("CALLER_ID_NUMBER", profile.getExtension()).apply();
            EventBus.getDefault().post(new PwEvents.CallerIdNumberChanged(false));
        }

    }

    public ConnectionStatus settingsManagerQ;
    /** The same status object as settingsManagerQ, under the names that other parts of the app read. */
    public ConnectionStatus settingsManager;
    /**
     * connectionStatus and sipRegistration point to the same object as well, so a change made
     * through any of the four fields is seen through the others.
     */
    public ConnectionStatus connectionStatus;
    public ConnectionStatus sipRegistration;
    public ObservableR fragmentTracker;
    public MeetingConnectorApi chatServerNotConnectedState;
    public ObservableT chatSyncInProgressState;
    public ObservableU chatSyncTimedOutState;
    public Gson gson;
    public Profile profile;
    /** The same profile, under the name that the service reads. */
    public Profile userProfile;
    /**
     * Built in onCreate with the default EventBus and the credential vault. clearUserData uses its
     * dialog manager to remove shortcuts.
     */
    public ServiceContainer pjsipManager;
    /**
     * Constructed during field initialization, before onCreate has run and before instance is set.
     */
    public MeetingStarter meetings = new MeetingStarter(this);
    /**
     * Null while the SIP stack is not started. startPjsip creates it, and shutdownPjsip sets it
     * back to null.
     */
    private Pjsua pjsua;

    /**
     * Runs in onCreate after the Room database is built. Until then these fields are null, which
     * is why the add and remove observer methods check for null.
     */
    private void initManagers() {
        this.settingsManagerQ = new ConnectionStatus();
        this.settingsManager = settingsManagerQ;
        this.connectionStatus = settingsManagerQ;
        this.sipRegistration = settingsManagerQ;
        this.fragmentTracker = new ObservableR();
        this.chatServerNotConnectedState = new MeetingConnectorApi();
        this.chatSyncInProgressState = new ObservableT(false);
        this.chatSyncTimedOutState = new ObservableU();
    }

    /**
     * Enqueues one storage-clearing job as unique work. With REPLACE, a job that is still pending
     * under the same unique name is cancelled and replaced rather than queued twice. The worker
     * gets its input through the string data key.
     */
    private static void scheduleClearStorage() {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("clearstorageuid", "VALUE_CLEAR_NOW");
        Data data = dataBuilder.build();

        final OneTimeWorkRequest clearStorageRequest =
                new OneTimeWorkRequest.Builder(ClearMediaStorageWorker.class)
                        .setInputData(data)
                        .addTag("CLEAR_STORAGE_ONE_TIME_LOG_OUT_TAG")
                        .build();
        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork("VALUE_CLEAR_NOW", ExistingWorkPolicy.REPLACE, clearStorageRequest);
    }

    /**
     * shutdownPjsip sets pjsua to null, so the startPjsip call that follows takes its create
     * branch and builds a new instance.
     */
    private void restartPjsip() {
        App.getInstance().shutdownPjsip();
        startPjsip();
    }

    /**
     * Runs on the single executor when startPjsip finds the stack already running. It destroys the
     * current instance, then posts restartPjsip to the main thread, which shuts down and
     * re-initializes the stack. Calling startPjsip while the stack is running therefore restarts
     * it.
     */
    private void destroyPjsip() {
        if (pjsua != null) pjsua.destroy2(0);
        App.getInstance().getExecutors().mainThread().execute(this::restartPjsip);
    }

    /**
     * Finishes the calling activity when one is given. NEW_TASK with CLEAR_TASK starts the login
     * screen as the root of a fresh task, so Back cannot return to screens from the logged-out
     * session. NEW_TASK is needed because this starts from the application context.
     */
    private void openLoginScreen(Activity activityNullable) {

        if (activityNullable != null) activityNullable.finish();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs on the network IO executor via logOut. It clears the token, preferences, the API
     * client, the profile, scheduled work, notifications, every Room table, icons, shortcuts and
     * media files. It then disables the external-call handler. Services stop 500 ms later, and the
     * login screen is opened on the main thread without waiting for that delay.
     */
    private void clearUserData(Activity activityNullable) {
        EventBus.getDefault().post(new PwEvents.DeleteToken());

        // Turning biometrics off here stops BiometricLifecycleCallbacks from prompting. The empty
        // caller-ID lets storeCallerIdNumber fill it again after the next login and start.
        App.getInstance().prefs.edit().putBoolean("appQuit", true).apply();

        App.getInstance().prefs.edit().putBoolean("BIOMETRIC_AUTHENTICATION", false).apply();
        App.getInstance().prefs.edit().putString("CALLER_ID_NUMBER", "").apply();
        ApiClient.reset();

        // Resets the profile's credentials, keys and sync timestamps through chained setters and
        // persists them with save(). Other profile fields are kept.
        App.getInstance().profile
                .setLoggedOut(true)
                .setPublicKey("")
                .setPassword("")
                .setPrivateKey(null)
                .setAvatarFileName("")
                .setVoicemailCount(0)
                .setExtensionsPwChecksum("")
                .setUserId("")
                .setVoicemailSyncTimestamp(0)
                .setChatSyncTimestamp(0)
                .save();

        WorkManager.getInstance(this).cancelAllWorkByTag("CPB_PERIODIC_SYNC");
        NotificationHelper.getInstance(App.getInstance()).cancelAll();

        // These DAO calls run synchronously on this background thread. The callback-number table
        // is the exception and is cleared by an async call.
        App.getInstance().getRoomDb().getChatSessionDao().clear();
        App.getInstance().getRoomDb().getFileDao().clearAll();
        App.getInstance().getRoomDb().getPwEventDao().clearAll();
        App.getInstance().getRoomDb().getVoicemailDao().deleteAllParticipants();
        App.getInstance().getRoomDb().getChatDao().clearAll();
        App.getInstance().getRoomDb().getChatMessageDao().clear();
        App.getInstance().getRoomDb().getRegistrationDao().deleteAll();
        App.getInstance().getRoomDb().getSmsDao().deleteAll();
        App.getInstance().getRoomDb().getServerInfoDao().clear();
        App.getInstance().getRoomDb().getExtensionDao().deleteAll();
        App.getInstance().getRoomDb().getLogDao().clearMessages();
        App.getInstance().getRoomDb().getMeetingDao().deleteAll();
        App.getInstance().getRoomDb().getPresenceDao().clearAll();
        App.getInstance().getRoomDb().getCallbackPhoneNumberDao().deleteAllAsync();

        App.getInstance().getRoomDb().getSettingsDao().deleteAll();
        App.getInstance().getRoomDb().getCallHistoryDao().deleteAll();
        App.getInstance().getRoomDb().getContactDao().clearContacts();
        App.getInstance().getRoomDb().getAttachmentDao().deleteAll();

        GroupChatIconUtils.INSTANCE.clearIcons(getApplicationContext());

        App.getInstance().pjsipManager.getDialogManager().clearShortcuts();

        // clearMediaStorage only schedules a worker, so media files may still exist when this
        // method returns. MMS files in app storage are deleted directly below.
        clearMediaStorage();

        deleteMmsFiles();

        WorkManager.getInstance(getBaseContext()).cancelUniqueWork("CLEAR_STORAGE_PERIODIC_TAG");

        // Disabling the component stops it from receiving external call intents after logout.
        // DONT_KILL_APP keeps the process alive while the setting changes.
        ComponentName componentName = new ComponentName(App.getInstance(), ExternalCallIntentHandlerActivity.class);
        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);


        // The 500 ms delay on the main handler lets the steps above finish before services are
        // told to stop.
        App.getInstance().mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new StopServicesEvent());

                if (App.getInstance().pwService != null)
                    App.getInstance().pwService.stopAll();

            }
        }, 500L);

        // Goes through the main-thread executor because activities must be started from the main
        // thread. clearUserData itself runs on a background thread.
        App.getInstance().getExecutors().mainThread().execute(() -> openLoginScreen(activityNullable));
    }

    /**
     * On first run the stored theme mode is unspecified. A default is then chosen by flavor id and
     * API level and stored in the profile, so later starts take the else branch. Example: with
     * another flavor on API 29, FOLLOW_SYSTEM is stored and applied. The lint suppression covers
     * passing the stored int to setDefaultNightMode.
     */
    @SuppressLint("WrongConstant")
    private void applyNightMode() {
        int currentThemeMode = App.getInstance().profile.getThemeMode();
        if (currentThemeMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
            // No theme chosen yet: pick a default and store it
            if (AppConfig.FLAVOR_ID == 7) {
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                // Apply for Android 10 and higher
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                App.getInstance().profile.setThemeMode(AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else {
            // Applies the mode stored on an earlier run, whatever value the profile holds.
            AppCompatDelegate.setDefaultNightMode(currentThemeMode);
        }
    }

    private void clearMediaStorage() {
        // Only hands the scheduling to the network IO executor. The actual clearing happens later
        // in ClearMediaStorageWorker.
        App.getInstance().getExecutors().networkIO().execute(App::scheduleClearStorage);
    }

    /**
     * Deletes the direct children of the "mms" folder under the app's files directory. File.delete
     * fails silently on a non-empty subdirectory, and the results are ignored.
     */
    private void deleteMmsFiles() {
        String path = getFilesDir().toString();

        path += "/mms";
        File mmsDir = new File(path);
        if (mmsDir.exists()) {
            File[] files = mmsDir.listFiles();

            for (File f : files) {
                if (f != null && f.exists()) {
                    f.delete();
                }
            }
        }
    }

    public String getAndroidVersion() {
        // Produces a string such as "Android 10 (API 29)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";

    }

    /**
     * Returns the ConnectivityManager TYPE_* constant of the active network, or -1 when there is
     * no active network.
     */
    public int getActiveNetworkType() {
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null)
            return networkInfo.getType();
        return -1;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns null when the number has not been cached.
     */
    public Extension getExtensionByNumber(String ext) {
        Extension ret = extensionsByNumber.get(ext);
        if (ret != null) return ret;
        return null;
    }

    /**
     * Looks up the map filled by cacheExtensions and returns null for an unknown user id.
     */
    public Extension getExtensionById(String userId) {
        return extensionsById.get(userId);
    }

    /**
     * Falls back to the build fingerprint when no unique id is available. Only the hash is
     * returned. (Named getDeviceHash: Context.getDeviceId() of API 34 returns an int.)
     */
    @SuppressLint("MissingPermission")
    public String getDeviceHash() {
        String androidID = AppUtils.getUniqueId(this);
        String deviceId;
        if (androidID == null) {
            deviceId = Build.FINGERPRINT;
        } else {
            deviceId = androidID;
        }

        return Hashing.hash(deviceId);
    }

    /**
     * Maps TelephonyManager network-type codes to display names. Codes not listed, such as newer
     * radio types, return "Unknown".
     */
    public String getNetworkTypeName() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int netID = tm.getNetworkType();
        switch (netID) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            default:
                return "Unknown";
        }
    }

    /**
     * Shared single-thread executor, the same one that startPjsip uses for teardown.
     */
    public Executor getExecutor() {
        return executor;
    }

    public Pjsua getPjsua() {
        return pjsua;
    }

    public RoomDb getRoomDb() {
        return roomDb;
    }

    public RoomDb getRoomDatabase() {
        return roomDb;
    }

    public RoomDb getDatabase() {
        return roomDb;
    }

    /**
     * Returns false only when the phone type is PHONE_TYPE_NONE. Any other phone type counts as
     * having telephony.
     */
    public boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Synchronized so that concurrent calls do not both create an instance. If pjInit throws, the
     * exception is printed and pjsua stays non-null, so the next call takes the restart path.
     */
    public synchronized void startPjsip() {
        if (pjsua != null) {
            executor.execute(this::destroyPjsip);
        } else {
            pjsua = new Pjsua();
            try {
                pjsua.pjInit();
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires an active network that reports both connected and available. A missing active
     * network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) return false;
        if (!ni.isConnected()) return false;
        if (!ni.isAvailable()) return false;
        return true;
    }

    /**
     * Like isNetworkAvailable, but also requires the active network to be of TYPE_MOBILE.
     */
    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) return false;
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) return false;
        if (!ni.isConnected()) return false;
        if (!ni.isAvailable()) return false;
        return true;
    }

    /**
     * Like isNetworkAvailable, but also requires the active network to be of TYPE_WIFI.
     */
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) return false;
        if (ni.getType() != ConnectivityManager.TYPE_WIFI) return false;
        if (!ni.isConnected()) return false;
        if (!ni.isAvailable()) return false;
        return true;
    }

    /**
     * Get the WorkManager configuration
     *
     * @return the WorkManager configuration
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Registers the contact-sync factory only when the profile has a server address. Without
        // one the delegating factory has no delegates, and WorkManager falls back to its default
        // worker creation. This method reads profile and roomDb, so it depends on onCreate having
        // set them.
        DelegatingWorkerFactory delegatingWorkerFactory = new DelegatingWorkerFactory();

        if (!TextUtils.isEmpty(profile.getServerAddress())) {
            delegatingWorkerFactory.addFactory(
                    new ContactSyncWorkerFactory(roomDb.getContactDao(), SolsaBexApi.Companion.create(profile.getServerAddress(), HttpClientProvider.builder().addInterceptor(new HeaderInterceptor()).build()), AppDispatchers.INSTANCE, profile, new ContactMapper(), roomDb.getSmsDao())
            );
        }

        return new Configuration.Builder()
                .setWorkerFactory(delegatingWorkerFactory)
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }

    /**
     * For each extension it stores the avatar in contactsCache and tags an empty department list
     * with "Uncategorized", changing the object in place. It then indexes the extension by number
     * and by user id. A duplicate number or id replaces the earlier entry, and nothing is removed
     * here.
     */
    public void cacheExtensions(List<Extension> extensions) {
        for (Extension ext : extensions) {
            contactsCache.put(ext.getExtension(), ext.getAvatar());
            if (ext.getDepartments().isEmpty()) ext.getDepartments().add("Uncategorized");

            extensionsByNumber.put(ext.getExtension(), ext);
            extensionsById.put(ext.getUserId(), ext);
        }
    }

    public void logOut(Activity activityNullable) {
        // Moves all cleanup onto the network IO executor so that database and file deletion do not
        // block the caller.
        App.getInstance().getExecutors().networkIO().execute(() -> clearUserData(activityNullable));


    }

    public void shutdownPjsip() {
        // pjsua is set to null whether or not it was running, so a later startPjsip creates a
        // fresh instance.
        if (pjsua != null) pjsua.pjShutdown();
        pjsua = null;
    }

    /**
     * Both locks are created as non-reference-counted, so a single release frees them however many
     * acquire calls came before. Each lock is set to null so acquireLocks can create it again.
     */
    public void releaseLocks() {
        Logger.debug(TAG, "releaseLocks");

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        } else {
            Logger.warn(TAG, "WiFi lock not acquired, so not released");
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        } else {
            Logger.warn(TAG, "CPU lock not acquired, so not released");
        }
    }

    public void scheduleStopServices() {
        // Queues a stop message for 15 seconds later. Unlike the background observer, it does not
        // remove earlier messages, so two calls leave two pending stops.
        Message message = stopServicesHandler.obtainMessage(0);
        stopServicesHandler.sendMessageDelayed(message, 15000L);
    }

    /**
     * Creates each lock only when it is null, so repeated calls do nothing. The high-performance
     * Wi-Fi lock and the partial CPU wake lock have no timeout and are held until releaseLocks.
     */
    public void acquireLocks() {
        Logger.debug(TAG, "acquireWakeLocks");

        if (wifiLock == null) {
            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.example.softphone");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            Logger.debug(TAG, "WiFi lock acquired");
        } else {
            Logger.warn(TAG, "WiFi lock already acquired, no-op");
        }

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.softphone:appwakelock");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            Logger.debug(TAG, "CPU lock acquired");
        } else {
            Logger.warn(TAG, "CPU lock already acquired, no-op");
        }
    }

    public void addChatSyncInProgressObserver(Observer o) {
        // The observable is assigned only in initManagers during onCreate. A call made before then
        // silently adds nothing.
        if (this.chatSyncInProgressState != null)
            this.chatSyncInProgressState.addObserver(o);
    }

    public void addChatSyncTimedOutObserver(Observer o) {
        if (this.chatSyncTimedOutState != null)
            this.chatSyncTimedOutState.addObserver(o);
    }

    public void addChatServerStateObserver(Observer o) {
        if (this.chatServerNotConnectedState != null)
            this.chatServerNotConnectedState.addObserver(o);
    }

    public void addFragmentTrackerObserver(Observer o) {
        if (this.fragmentTracker != null)
            this.fragmentTracker.addObserver(o);
    }

    /**
     * Installs a ViewPump interceptor that gives inflated text views the OpenSans regular font by
     * default. A view can name another font through the fontPath attribute.
     */
    protected void initCalligraphy() {
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because helpers called below, such as getInstance().gson in the navigation
        // code, read the static instance.
        this.instance = this;
        executors = new AppExecutors();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BaseFetchedChatMessage.class, new ChatFetchedMessageTypeModelDeserializer());
        builder.registerTypeAdapter(Uri.class, new UriTypeAdapter());
        this.gson = builder.create();
        this.profile = new Profile(this);
        this.userProfile = profile;
        pjsipManager = new ServiceContainer(this, EventBus.getDefault(),
                CredentialVault.INSTANCE);

        Logger.info(TAG, "-------- Started ------------");

        getApplicationContext().setTheme(R.style.AppTheme);

        dbHelper = new DatabaseHelper(this);
        // Opening the helper's database here creates or upgrades that SQLite file at startup.
        dbHelper.getReadableDatabase();

        // allowMainThreadQueries lets cacheExtensions below read on the main thread.
        // fallbackToDestructiveMigration makes Room drop and recreate the tables, losing their
        // data, when no migration path connects the stored and current schema versions.
        roomDb = Room.databaseBuilder(getApplicationContext(),
                        RoomDb.class, "app-room-db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .addMigrations(DbMigrations.MIGRATION_1)
                .addMigrations(DbMigrations.MIGRATION_2)
                .addMigrations(DbMigrations.MIGRATION_3)
                .addMigrations(DbMigrations.MIGRATION_4)
                .addMigrations(DbMigrations.MIGRATION_5)
                .addMigrations(DbMigrations.MIGRATION_6)
                .addMigrations(DbMigrations.MIGRATION_7)
                .addMigrations(DbMigrations.MIGRATION_8)
                .addMigrations(DbMigrations.MIGRATION_9)
                .addMigrations(DbMigrations.MIGRATION_10)
                .addMigrations(DbMigrations.MIGRATION_11)
                .addMigrations(DbMigrations.MIGRATION_12)
                .addMigrations(DbMigrations.MIGRATION_13)
                .addMigrations(DbMigrations.MIGRATION_14)
                .addMigrations(DbMigrations.MIGRATION_15)
                .addMigrations(DbMigrations.MIGRATION_16)
                .addMigrations(DbMigrations.MIGRATION_17)
                .addMigrations(DbMigrations.MIGRATION_18)
                .addMigrations(DbMigrations.MIGRATION_19)
                .addMigrations(DbMigrations.MIGRATION_20)
                .addMigrations(DbMigrations.MIGRATION_21)
                .addMigrations(DbMigrations.MIGRATION_22)
                .addMigrations(DbMigrations.MIGRATION_23)
                .addMigrations(DbMigrations.MIGRATION_24)
                .addMigrations(DbMigrations.MIGRATION_25)
                .build();

        this.initManagers();

        initCalligraphy();

        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");


        try {
            // Each of the four exceptions is logged, and startup continues without setting a
            // private key on the profile.
            PrivateKey strRecK = CryptoUtils.readPrivateKey(this);
            profile.setPrivateKey(strRecK);
        } catch (IOException e) {
            Logger.warn(TAG, "readPrivateKey IOException " + e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Logger.warn(TAG, "readPrivateKey NoSuchAlgorithmException " + e);
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            Logger.warn(TAG, "readPrivateKey InvalidKeySpecException " + e);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Logger.warn(TAG, "readPrivateKey ClassNotFoundException " + e);
            e.printStackTrace();
        }

        // Must exist before cacheExtensions, which writes every extension's avatar into it.
        contactsCache = ContactsCache.create(this);
        cacheExtensions(roomDb.getExtensionsDao().getAll());

        // Assigned this late, so any method that reads prefs before this line in onCreate would
        // fail.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Resets the navigation layout when the build's settings version is newer than the stored
        // one. Example: with 1 stored and version 3 in the build, the JSON is blanked and 3 is
        // stored, so the next start skips the reset. apply() updates the in-memory preferences at
        // once, so the read below sees the empty value.
        int oldVer = prefs.getInt(CURRENT_VER, 1);
        if (AppConfig.NAV_SETTINGS_VERSION > oldVer) {
            navSettings = new NavSettings();
            // Delete old cached settings and reset version
            prefs.edit().putString("NAV_SETTINGS", "").apply();
            prefs.edit().putInt(CURRENT_VER, AppConfig.NAV_SETTINGS_VERSION).apply();
        }

        String navSettingsJson = prefs.getString("NAV_SETTINGS", "");
        // With no stored JSON, it builds the default layout of five primary and three secondary
        // items. The NavItem ids and icon names are used as listed.
        if (TextUtils.isEmpty(navSettingsJson)) {
            navSettings = new NavSettings();
            navSettings.getPrimaryItems().add(new NavItem(0, "sht_ic_keypad"));
            navSettings.getPrimaryItems().add(new NavItem(4, "ic_dashboard"));
            navSettings.getPrimaryItems().add(new NavItem(1, "sht_ic_contacts"));
            navSettings.getPrimaryItems().add(new NavItem(2, "sht_ic_conf"));
            navSettings.getPrimaryItems().add(new NavItem(8, "sht_ic_chat"));

            navSettings.getSecondaryItems().add(new NavItem(3, "sht_ic_voicemail"));
            navSettings.getSecondaryItems().add(new NavItem(10, "sht_ic_sms"));
            navSettings.getSecondaryItems().add(new NavItem(11, "ic_meeting"));
        } else {
            // Parses the stored layout with the app's Gson, whose type adapters are registered
            // above.
            navSettings = getInstance().gson.fromJson(navSettingsJson, NavSettings.class);
        }

        contactsStore = new ConferencesManager();
        presenceStore = new CallsManager();

        // ProcessLifecycleOwner reports ON_STOP when the whole app has left the foreground and
        // ON_START when it returns. These events are app-wide, not tied to one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onMoveToBackground() {
                Logger.warn(TAG, "Moved to bg");
                inForeground = false;

                // Removing first keeps only one pending stop, restarting the 15-second countdown
                // on each move to the background.
                stopServicesHandler.removeMessages(0);

                Message message = stopServicesHandler.obtainMessage(0);
                stopServicesHandler.sendMessageDelayed(message, 15000L);

                // The foreground notification is hidden only when there are no calls and no active
                // file jobs.
                if (App.getInstance().pwService != null && App.getInstance().pwService.getCallsCount() == 0
                        && !ChatFileWorkerManager.getInstance().isActive()) {
                    App.getInstance().pwService.hideForegroundNotification();
                }

                if (biometricPending) pausedAtMillis = System.currentTimeMillis();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onMoveToForeground() {
                Logger.warn(TAG, "Moved to foreground");
                inForeground = true;

                // Cancels any pending stop, so services keep running when the user returns within
                // 15 seconds.
                stopServicesHandler.removeMessages(0);

                ChatSyncManager.getInstance().syncState.expireStaleUsersAsync();

                // For a completed, logged-in profile it makes sure the service is running. It
                // re-shows the service notification when the instance exists but AppUtils reports
                // the service as not running. It starts the service when there is no instance and
                // it is not running.
                if (profile.isCompleted() && !profile.isLoggedOut()) {

                    if (!AppUtils.isServiceRunning(PwService.class, true) && App.getInstance().pwService != null) {
                        NotificationHelper.getInstance(getApplicationContext()).showServiceRunningNotification(App.getInstance().pwService);
                    } else if (App.getInstance().pwService == null && !AppUtils.isServiceRunning(PwService.class, false)) {
                        PwService.moveToStartedState(App.this);
                    }
                }

                // Example: in the background at t and back at t plus 61 seconds, the flag clears.
                // Back at t plus 30 seconds, it stays set.
                if (biometricPending && System.currentTimeMillis() - pausedAtMillis > 60000L) {
                    biometricPending = false;
                }
            }
        });

        // Notification channels are created on every start, and any logged-out notification left
        // from before is removed.
        NotificationHelper.getInstance(this).createNotificationChannels();
        NotificationHelper.getInstance(this).cancelLoggedOutNotification();

        registerActivityLifecycleCallbacks(new BiometricLifecycleCallbacks());

        // Both calls run last because they depend on prefs and profile, which are set earlier in
        // this method.
        storeCallerIdNumber();
        applyNightMode();

    }

    public void clearAppCache() {
        // Clears the DatabaseHelper database on the disk IO executor. The Room database is left
        // untouched.
        App.getInstance().getExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                App.dbHelper.clearDatabase();
            }
        });
    }


    public void removeFragmentTrackerObserver(Observer o) {
        // Each remove method checks for null for the same reason as the add methods: the
        // observables exist only after initManagers.
        if (this.fragmentTracker != null)
            this.fragmentTracker.deleteObserver(o);
    }


    public void removeChatSyncTimedOutObserver(Observer o) {
        if (this.chatSyncTimedOutState != null)
            this.chatSyncTimedOutState.deleteObserver(o);
    }


    public void removeChatServerStateObserver(Observer o) {
        if (this.chatServerNotConnectedState != null)
            this.chatServerNotConnectedState.deleteObserver(o);
    }


    public void removeChatSyncInProgressObserver(Observer o) {
        if (this.chatSyncInProgressState != null)
            this.chatSyncInProgressState.deleteObserver(o);
    }

    public boolean hasCameraFeature() {
        // Checks the FEATURE_CAMERA system feature through the package manager.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }


    public AppExecutors getExecutors() {
        return executors;
    }

    /**
     * Filters the cached extensions in one of three ways. A non-empty query matches name or number
     * and also applies the department filter. An empty query with an "all" department keeps every
     * visible extension. A specific department needs an exact member of the extension's
     * departments. Hidden extensions (showInApp 0) and, if requested, the user's own extension are
     * skipped.
     */
    public List<Extension> filterExtensions(final String query, String department, final int sortMode, boolean callable, boolean excludeMe) {
        long st = System.currentTimeMillis();

        List<Extension> exts = new ArrayList<>();
        Logger.debug(TAG, "filterExtensions query: " + query + " department=" + department + " size=" + extensionsByNumber.size() + " sortMode=" + sortMode);
        // Treats an empty department, "all" in any case, or the localized all-departments label as
        // no department filter.
        if (TextUtils.isEmpty(query) == false) {
            for (Extension ext : extensionsByNumber.values()) {
                if (excludeMe && ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                    continue;
                }
                //listFilter
                if (ext != null
                        && matchesExtension(ext, query)
                        && ext.getShowInApp() != 0) {
                    //departmentFilter
                    if (
                            TextUtils.isEmpty(department)
                                    || department.equalsIgnoreCase("all")
                                    || department.equalsIgnoreCase(getString(R.string.all_departments))
                                    || ext.getDepartments().contains(department)) {
                        // An extension counts as callable here when it has at least one phone
                        // number or a non-empty SMS DID.
                        if (callable) { //filter callable ext
                            if (ext.getPhoneNumbers().size() > 0 || (ext.getSmsDid() != null && !ext.getSmsDid().isEmpty()))
                                exts.add(ext);
                        } else {
                            exts.add(ext);
                        }
                    }
                }
            }
            // search results are returned unsorted
            return exts;
        } else {
            if (TextUtils.isEmpty(department) || department.equalsIgnoreCase("all") || department.equalsIgnoreCase(getString(R.string.all_departments))) {
                for (Extension ext : extensionsByNumber.values()) {
                    if (excludeMe && ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                        continue;
                    }
                    if (ext.getShowInApp() == 0) {
                        continue;
                    }
                    if (callable) { //filter callable ext
                        if (ext.getPhoneNumbers().size() > 0 || (ext.getSmsDid() != null && !ext.getSmsDid().isEmpty()))
                            exts.add(ext);
                    } else {
                        exts.add(ext);
                    }

                }
            } else {
                for (Extension ext : extensionsByNumber.values()) {
                    if (excludeMe && ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                        continue;
                    }
                    if (ext.getDepartments().contains(department) && ext.getShowInApp() != 0) {
                        // In this branch, callable needs at least one phone number. An SMS DID
                        // alone does not qualify.
                        if (callable) { //filter callable ext
                            if (ext.getPhoneNumbers().size() > 0)
                                exts.add(ext);
                        } else {
                            exts.add(ext);
                        }
                    }
                }
            }
        }


        // sortMode 2 sorts by name, ignoring case. Any other mode ranks by presence, with ties
        // broken by name. An extension with no presence entry counts as status 0. Example:
        // statuses 3, 0, 1, 2 sort as 1, 3, 2, 0.
        Collections.sort(exts, new Comparator<Extension>() {
            @Override
            public int compare(Extension ext1, Extension ext2) {
                if (sortMode == 2) {
                    return ext1.getName().compareToIgnoreCase(ext2.getName());
                }

                // status 0 sorts last, status 1 first, other statuses in between by descending value
                long p1Status = 0L;
                if (App.getInstance().presenceByNumber.containsKey(ext1.getExtension())) {
                    p1Status = App.getInstance().presenceByNumber.get(ext1.getExtension()).getOnlineStatus();
                }

                long p2Status = 0L;
                if (App.getInstance().presenceByNumber.containsKey(ext2.getExtension())) {
                    p2Status = App.getInstance().presenceByNumber.get(ext2.getExtension()).getOnlineStatus();
                }

                if (!(p1Status == 0L && p2Status == 0L)
                        && !(p1Status == 1L && p2Status == 1L)) {
                    if (p1Status == 0L) {
                        return 1;
                    } else if (p2Status == 0L) {
                        return -1;
                    }
                    if (p1Status == 1L) {
                        return -1;
                    } else if (p2Status == 1L) {
                        return 1;
                    }

                    if (p1Status == p2Status) {
                        return ext1.getName().compareToIgnoreCase(ext2.getName());
                    } else {
                        return Long.compare(p2Status, p1Status);
                    }
                } else {
                    return ext1.getName().compareToIgnoreCase(ext2.getName());
                }

            }
        });

        // Logs the result size and the elapsed time for the sorted paths. The search path returns
        // before reaching this line.
        long et = System.currentTimeMillis();
        Logger.debug(TAG, "filterExtensions exts size: " + exts.size() + " in " + (et - st) + " ms");
        return exts;
    }

    /**
     * Case-insensitive substring match on name or number. Example: the query "10" matches
     * extension "1010". Lowercasing uses the default locale.
     */
    private boolean matchesExtension(Extension ext, String query) {
        return matchesName(ext, query) || matchesNumber(ext, query);
    }

    private boolean matchesName(Extension ext, String query) {
        return ext.getName().toLowerCase().contains(query.toLowerCase());
    }

    private boolean matchesNumber(Extension ext, String query) {
        return ext.getExtension().toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Handles message 0, the delayed stop. It always posts StartStopPwEvents first. With calls in
     * progress or file jobs running, it reschedules itself every 15 seconds, but only while in the
     * background. Otherwise it stops the service only while the app is still in the background.
     */
    private class StopServicesHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            EventBus.getDefault().post(new PwEvents.StartStopPwEvents());

            // In the foreground with calls active, nothing is rescheduled. The next ON_STOP queues
            // a new stop.
            if (pwService != null && (pwService.getCallsCount() > 0 || ChatFileWorkerManager.getInstance().isActive())) {
                Logger.warn(TAG, "Not stopping services, we have groupActive calls or running jobs. Reschedule new stop in 15 secs");
                removeMessages(0);
                if (!App.getInstance().inForeground) {
                    sendMessageDelayed(obtainMessage(0), 15000L);
                }
            } else {
                if (App.getInstance().pwService != null && !App.getInstance().inForeground) {
                    Logger.warn(TAG, "Stopping PW services");
                    App.getInstance().pwService.stopAll();
                }
            }
        }
    }


    /**
     * Drops a single leading "+" and then returns the first extension whose SMS DID or any phone
     * number contains the rest as a substring. Example: "+4412" becomes "4412", which matches a
     * stored "004412". Map iteration order decides among several matches. An empty string matches
     * the first extension with a non-null SMS DID.
     */
    public Extension findExtensionByPhone(String phone) {
        if (phone.startsWith("+")) {
            phone = phone.substring(1);
        }

        for (Extension extension : extensionsByNumber.values()) {
            if (extension.getSmsDid() != null && extension.getSmsDid().contains(phone)) {
                return extension;
            }

            // An extension with no phone-number list is skipped after its SMS DID check.
            if (extension.getPhoneNumbers() == null) continue;
            for (PhoneNumber ph : extension.getPhoneNumbers()) {
                if (ph != null && ph.phoneNumber != null && ph.phoneNumber.contains(phone))
                    return extension;
            }

        }

        return null;
    }

    /**
     * Only onActivityResumed acts. The other callbacks are left empty.
     */
    private class BiometricLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // No prompt is shown while one is pending or when the auth screen itself resumes,
            // which would otherwise relaunch it in a loop. No prompt is shown either when the
            // preference is off.
            if (biometricPending) return;
            if (activity instanceof BiometricAuthenticationActivity) return;
            if (!prefs.getBoolean("BIOMETRIC_AUTHENTICATION", false))
                return;

            // The call screens are exempt, so incoming and ongoing calls are not covered by the
            // auth screen. Every other resumed activity launches it.
            if (!(activity instanceof OngoingCallActivity) && !(activity instanceof IncomingCallActivity)) {
                activity.startActivity(new Intent(App.this, BiometricAuthenticationActivity.class));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}
