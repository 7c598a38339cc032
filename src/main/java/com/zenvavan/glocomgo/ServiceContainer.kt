/*
 * Holds the app's shared service objects and hands them to callers. Stateless helpers are lazy
 * properties, built on first read from App's context, profile and database, and several of them
 * are wired into each other: the websocket client feeds RenleVia, which in turn feeds the chat
 * session, conference service and meeting containers. A second group of nullable slots is filled
 * only by its init method and emptied by its release method, so each getter returns null before
 * init and after release. Per-activity containers live in concurrent maps keyed by the activity's
 * hash code, and each must be created with its ensure method before the matching get.
 */
package com.zenvavan.glocomgo

import app.meetingutils.MeetingUtils
import analytics.AnalyticsRepository
import analytics.FirebaseAnalyticsTracker
import androidx.fragment.app.FragmentActivity
import app.phone.PhoneUtils
import app.phone.PhoneUtilsImpl
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.zenvavan.glocomgo.utils.TimeUtils
import com.google.firebase.analytics.FirebaseAnalytics
import app.contacts3.InsertContactUtil
import containers.ChatActivityContainer
import containers.ConferencesFragmentContainer
import app.crypto.CredentialVault
import device.DeviceStateManager
import device.DeviceStateManagerImpl
import app.calls.CallbackDialogs
import failover.Failover
import keytone.KeyToneListener
import keytone.KeyTonePlayer
import app.chat.actions.ForwardUtils
import app.chat.actions.MessageForwarder
import app.chat.actions.ShareUtils
import app.chat.actions.FileShareLauncher
import app.chat.actions.DeleteChatMessageUtils
import app.chat.actions.MessageDeleteDialog
import media.save.CameraDownloadUtils
import media.save.MediaSaver
import app.renlevia.ConnectorWebSocketClient
import app.renlevia.RenleVia
import app.renlevia.RenleViaApi
import ui.mention.MentionFormatter
import ui.mention.MentionTextFormatter
import app.mail.EmailIntentSender
import app.mail.SendEmailUtils
import app.notification.NotificationHelper
import numberentry.SmsNumberEntry
import org.greenrobot.eventbus.EventBus
import presence.PresenceStore
import app.call.CallUtils
import app.call.CallUtilsImpl
import app.call.MakeCallDialogs
import app.call.MakeCallDialogsImpl
import app.util.DebugLogAppender
import app.util.IpAddressValidator
import app.util.ShortcutsUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Service container for managing shared service references
 */
class ServiceContainer(
    val app: App,
    private val eventBus: EventBus,
    private val credentialsCrypto: CredentialVault
) {

    /**
     * Each slot starts null and changes only through its init and release pair. Most init methods
     * skip creation when the slot is already set, but initPresenceManager, initMessageManager,
     * initHistoryManager and initChatSession build a new instance on every call and replace the
     * old one.
     */
    private var favoritesManager: FavoritesComponent? = null
    private var favoritesRepository: FavoritesProvider? = null
    private var conferencesController: ConferencesFragmentContainer? = null
    private var pwRepository: ApiComponents? = null
    private var contactsSynchronizer: AppComponents2? = null
    private var presenceManager: ServiceHolder? = null
    private var messageManager: CameraStorageProvider? = null
    private var callHistoryManager: MessageActions? = null
    private var chatSession: MeetingSession? = null
    private var profileManager: ProfileHolder? = null
    private var conferenceService: ServiceContainer2? = null
    private var phoneBookController: EmailServiceProvider? = null
    private var accountManager: ProfileComponents? = null
    private var callController: ServiceProvider? = null
    private var notificationHelper: AppComponents? = null
    private var historyManager: CameraDownloadProvider? = null


    // All core services use lazy initialization - created only when first accessed

    val sessionStore: IpAddressValidator by lazy { IpAddressValidator() }

    /**
     * Kotlin's default lazy mode is synchronized, so the first read from any thread creates the
     * single instance and later reads get that same object.
     */
    val dataCache: Failover by lazy { Failover() }

    val securityProvider: SmsNumberEntry by lazy { SmsNumberEntry() }

    val dialogManager: ShortcutsUtils by lazy { ShortcutsUtils(app) }
    val deviceStateManager: DeviceStateManager by lazy { DeviceStateManagerImpl() }
    /**
     * Receives app.profile as it is at first access, and this same instance is later passed into
     * ApiComponents by initPwRepository.
     */
    val contactsRepository: DebugLogAppender by lazy { DebugLogAppender(app.applicationContext, app.profile) }
    val cloudStore: PhoneUtils by lazy { PhoneUtilsImpl(app.applicationContext) }
    val pushManager: CallUtils by lazy { CallUtilsImpl() }
    val voiceStore: MakeCallDialogs by lazy { MakeCallDialogsImpl() }
    private val presenceStore: PresenceStore by lazy { PresenceStore() }
    val fileStore: KeyToneListener by lazy { KeyTonePlayer(app.contentResolver) }
    /**
     * Obtained through getInstance rather than constructed here. The same value goes to the
     * websocket client, the contacts synchronizer and every meeting container.
     */
    val commonNotificationsManager: NotificationHelper by lazy { NotificationHelper.getInstance(app.applicationContext) }
    val cameraDownloads: CameraDownloadUtils by lazy { MediaSaver() }

    // Looks extensions up in the app first, then in the database
    val sipController: MentionTextFormatter by lazy {
        // The lookup lambda is only stored here. The database query runs later, each time the
        // formatter calls it with an id for which getExtensionById returns null.
        MentionFormatter(
            app.getBaseContext(),
            app.profile
        ) { extId -> app.getExtensionById(extId) ?: app.roomDatabase.extensionsDao.getByUserId(extId) }
    }

    /**
     * These three instances are used only by initCallHistoryManager, which passes them into
     * MessageActions.
     */
    val historyStore: ForwardUtils by lazy { MessageForwarder() }
    val roomStore: ShareUtils by lazy { FileShareLauncher() }
    val settingsStore: DeleteChatMessageUtils by lazy { MessageDeleteDialog() }
    /**
     * One MeetingUtils instance is shared by the chat session, the conference service and every
     * meeting container.
     */
    val accountStore: MeetingUtils by lazy { MeetingUtils() }

    /**
     * Reading this property forces sessionStore and commonNotificationsManager to be created.
     * Building it does not connect anything; the credentials reach it only through
     * refreshChatCredentials.
     */
    val chatController: ConnectorWebSocketClient by lazy {
        ConnectorWebSocketClient(
            sessionStore,
            commonNotificationsManager,
            app.extensionsByNumber,
            app.getApplicationContext()
        )
    }

    /**
     * Wraps the same chatController instance, so the chat session, the conference service and
     * every meeting container built from messageRepository share one websocket client.
     */
    val messageRepository: RenleViaApi by lazy { RenleVia(chatController) }
    val helper: TimeUtils by lazy { TimeUtils() }
    val messageSyncController: SendEmailUtils by lazy { EmailIntentSender() }

    // Analytics
    val analyticsTracker: AnalyticsRepository by lazy {
        // FirebaseAnalytics.getInstance is given the application context, so the tracker does not
        // hold on to an activity.
        FirebaseAnalyticsTracker(FirebaseAnalytics.getInstance(app.applicationContext))
    }

    // Activity-scoped containers keyed by the activity's hash code
    private val meetingContainers = ConcurrentHashMap<Int, NotificationComponent>()
    /**
     * The maps allow concurrent reads and writes, and entries stay until the matching remove
     * method runs for an activity with the same hash code.
     */
    private val chatActivityContainers = ConcurrentHashMap<Int, ChatActivityContainer>()

    // Availability getters
    fun getFavoritesManager(): FavoritesComponent? = favoritesManager
    fun getFavoritesRepository(): FavoritesProvider? = favoritesRepository
    fun getConferencesController(): ConferencesFragmentContainer? = conferencesController
    fun getPwRepository(): ApiComponents? = pwRepository
    fun getContactsSynchronizer(): AppComponents2? = contactsSynchronizer
    fun getPresenceManager(): ServiceHolder? = presenceManager
    fun getMessageManager(): CameraStorageProvider? = messageManager
    fun getCallHistoryManager(): MessageActions? = callHistoryManager
    fun getChatSession(): MeetingSession? = chatSession
    fun getProfileManager(): ProfileHolder? = profileManager
    fun getConferenceService(): ServiceContainer2? = conferenceService
    fun getPhoneBookController(): EmailServiceProvider? = phoneBookController
    fun getAccountManager(): ProfileComponents? = accountManager
    fun getCallController(): ServiceProvider? = callController
    fun getNotificationHelper(): AppComponents? = notificationHelper
    fun getHistoryManager(): CameraDownloadProvider? = historyManager

    /**
     * Calling init twice keeps the first instance, and release only drops this container's
     * reference so the next init builds a fresh one.
     */
    fun initFavoritesManager() {
        if (favoritesManager == null) {
            favoritesManager = FavoritesComponent(app.roomDatabase.attachmentDao, analyticsTracker)
        }
    }

    fun releaseFavoritesManager() {
        favoritesManager = null
    }

    fun initFavoritesRepository() {
        if (favoritesRepository == null) {
            favoritesRepository = FavoritesProvider(app.roomDatabase.attachmentDao)
        }
    }

    fun releaseFavoritesRepository() {
        favoritesRepository = null
    }

    fun initConferencesController() {
        if (conferencesController == null) {
            // All of the contacts-store, profile, presence and service objects are read from App
            // when init runs, not when the controller is later used.
            conferencesController = ConferencesFragmentContainer(
                    app.contactsStore,
                    app.contactsStore.dynamicConferencesManager,
                    app.contactsStore.staticConferencesManager,
                    eventBus,
                    app.profile,
                    app.presenceStore,
                    app.pwService,
                    PbxwareConfig.getInstance(app),

            )
        }
    }

    fun releaseConferencesController() {
        conferencesController = null
    }

    fun initPwRepository() {
        if (pwRepository == null) {
            // Passes the lazily built contactsRepository, so this init creates that logger if
            // nothing has read it yet.
            pwRepository = ApiComponents(app.profile, app.pwService, contactsRepository)

        }
    }


    fun releasePwRepository() {
        pwRepository = null
    }

    fun initContactsSynchronizer() {
        if (contactsSynchronizer == null) {
            // Building this forces cloudStore, pushManager, voiceStore, securityProvider,
            // fileStore and commonNotificationsManager to be created. CallbackDialogs and
            // InsertContactUtil are passed by their type names rather than as instances held here.
            contactsSynchronizer = AppComponents2(
                app.connectionStatus,
                app.prefs,
                cloudStore,
                app.profile,
                pushManager,
                CallbackDialogs,
                voiceStore,
                securityProvider,
                InsertContactUtil,
                fileStore,
                eventBus,
                commonNotificationsManager,
                app.roomDatabase.contactDao,
                app.roomDatabase.recentCallDao,
                app.getContentResolver()
            )
        }
    }


    fun releaseContactsSynchronizer() {
        contactsSynchronizer = null
    }

    fun initPresenceManager() {
        // Runs without a null check, so each call discards the previous ServiceHolder.
        presenceManager = ServiceHolder()
    }

    fun releasePresenceManager() {
        presenceManager = null
    }

    fun initMessageManager() {
        // Both this and initHistoryManager wrap the one cameraDownloads instance, so the two
        // providers save through the same MediaSaver.
        messageManager = CameraStorageProvider(cameraDownloads)
    }

    fun releaseMessageManager() {
        messageManager = null
    }

    fun initHistoryManager() {
        historyManager = CameraDownloadProvider(cameraDownloads)
    }

    fun releaseHistoryManager() {
        historyManager = null
    }

    fun initCallHistoryManager() {
        if (callHistoryManager == null) {
            callHistoryManager = MessageActions(historyStore, roomStore, settingsStore, app.profile)
        }
    }

    fun releaseCallHistoryManager() {
        callHistoryManager = null
    }

    fun initChatSession() {
        // The email and profile name are read at the time of the call. A later call rebuilds the
        // session with whatever values are current then, and also forces messageRepository and
        // chatController to be created.
        chatSession = MeetingSession(
            messageRepository,
            accountStore,
            credentialsCrypto.getEmail(),
            app.profile.getName(),
            analyticsTracker
        )
    }

    fun releaseChatSession() {
        chatSession = null
    }

    fun initProfileManager() {
        if (profileManager == null) {
            profileManager = ProfileHolder(app.profile)
        }
    }

    fun releaseProfileManager() {
        profileManager = null
    }

    fun initConferenceService() {
        if (conferenceService == null) {
            // Here, and in ensureMeetingContainer, CredentialVault is passed by type name rather
            // than the credentialsCrypto instance given to this class.
            conferenceService = ServiceContainer2(
                app,
                eventBus,
                accountStore,
                messageRepository,
                CredentialVault,
                analyticsTracker
            )
        }
    }

    fun releaseConferenceService() {
        conferenceService = null
    }

    fun initPhoneBookController() {
        if (phoneBookController == null) {
            phoneBookController = EmailServiceProvider(messageSyncController)
        }
    }

    fun releasePhoneBookController() {
        phoneBookController = null
    }

    fun initAccountManager() {
        if (accountManager == null) {
            accountManager = ProfileComponents(app.profile)
        }
    }

    fun releaseAccountManager() {
        accountManager = null
    }

    fun initCallController() {
        if (callController == null) {
            callController = ServiceProvider(
                app,
                eventBus
            )
        }
    }

    fun releaseCallController() {
        callController = null
    }

    fun initNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = AppComponents(app)
        }
    }

    fun releaseNotificationHelper() {
        notificationHelper = null
    }

    /**
     * Ensure a meeting container exists for this activity.
     */
    fun ensureMeetingContainer(activity: FragmentActivity) {
        // A container is created only when none exists under this hash code. Calling ensure twice
        // for the same activity keeps the first container and its state.
        var container = meetingContainers
            .containsKey(activity.hashCode())

        if (!container) {
            meetingContainers.put(
                activity.hashCode(),
                NotificationComponent(
                    messageRepository,
                    app.profile,
                    app.extensionsByNumber,
                    app, credentialsCrypto.getEmail(), commonNotificationsManager, helper, accountStore,
                    app.connectionStatus, CredentialVault, analyticsTracker
                )
            )
        }
    }

    /**
     * Get the meeting container for this activity. It must have been created with
     * [ensureMeetingContainer] first.
     */
    fun getMeetingContainer(activity: FragmentActivity): NotificationComponent {
        // The !! throws a NullPointerException if ensureMeetingContainer was never called for this
        // activity's hash code, or if removeMeetingContainer already ran.
        return meetingContainers[activity.hashCode()]!!
    }

    /**
     * Ensure a chat activity container exists for this activity.
     */
    fun ensureChatActivityContainer(activity: FragmentActivity) {
        // Same check-then-create rule as ensureMeetingContainer, and every chat container shares
        // the one analyticsTracker.
        val container = chatActivityContainers.containsKey(activity.hashCode())
        if (!container) {
            val newContainer = ChatActivityContainer(analyticsTracker)
            chatActivityContainers.put(activity.hashCode(), newContainer)
        }
    }

    /**
     * Get the chat activity container for this activity. It must have been created with
     * [ensureChatActivityContainer] first.
     */
    fun getChatActivityContainer(activity: FragmentActivity): ChatActivityContainer {
        // Throws a NullPointerException when no container is stored under the activity's hash
        // code.
        return chatActivityContainers[activity.hashCode()]!!
    }

    /**
     * Remove a meeting container for this activity.
     */
    fun removeMeetingContainer(activity: FragmentActivity) {
        // Removing a key that is absent does nothing, so calling this twice, or before ensure, is
        // harmless.
        meetingContainers.remove(activity.hashCode())
    }

    /**
     * Remove a chat activity container for this activity.
     */
    fun removeChatActivityContainer(activity: FragmentActivity) {
        chatActivityContainers.remove(activity.hashCode())
    }

    fun flushChatController() {
        // Because chatController is lazy, calling this before anything has used the client first
        // builds it and then disconnects it.
        chatController.disconnect()
    }

    /**
     * Pass the stored credentials and the server address to the chat controller.
     */
    fun refreshChatCredentials() {
        // The email, password and server address are read at each call, so a change in stored
        // credentials takes effect the next time this runs.
        chatController.connectWithCredentials(
            credentialsCrypto.getEmail(),
            credentialsCrypto.getPassword(),
            app.profile.getServerAddress()
        )
    }

}
