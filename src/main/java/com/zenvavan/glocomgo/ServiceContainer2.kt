/*
 * Groups the dashboard, call, chat, favorites and server repositories built from the App and a few
 * shared services. Most are lazy, so each is built on its first read and then reused, while
 * sessionState and the private helpers at the end are created along with the container. The lazy
 * builders use those helpers, which works because lazy blocks run only after construction has
 * finished; an eager val declared above the helpers would still see them as null.
 */
package com.zenvavan.glocomgo

import app.calls.CallbackDialogs
import app.calls.ui.CallOptionsRepository
import app.call.CallUtilsImpl
import app.chat.actions.ChatPickResultHandler
import app.contacts.ContactUtils
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.crypto.CredentialVault
import app.crypto.ServerCrypto
import app.dashboard.ProfileFlows
import app.dashboard.quickactions.DashboardActions
import app.dashboard2.DashboardFragmentRepository
import app.dashboard2.DashboardModulesRepository
import app.favorites2.FavoritesDashboardModuleRepository
import app.conferenceutil.CreateConference
import app.renlevia.RenleViaApi
import app.meetingutils.MeetingUtils
import app.recent.RecentCallActions
import app.server.ServerRepository
import analytics.AnalyticsRepository
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import dashboard.DashboardStore
import dashboard.recentcalls.RecentCallsRepository
import kotlinx.coroutines.newSingleThreadContext
import org.greenrobot.eventbus.EventBus

class ServiceContainer2(
    val app: App,
    val eventBus: EventBus,
    val meetingUtils: MeetingUtils,
    val renleVia: RenleViaApi,
    val credentialsCrypto: CredentialVault,
    val analyticsRepository: AnalyticsRepository
) {
    val sessionState = DashboardModulesRepository()

    val recents by lazy { DashboardFragmentRepository(app, app.roomDatabase.smsDao) }

    /**
     * This is read from app once, when the container is built. profileHelper, chatManager and
     * dashboard read app.profile again at their first build, while callManager and server use this
     * saved value.
     */
    private val profile = app.profile
    val profileHelper by lazy { ProfileFlows(app.profile) }
    val syncManager by lazy { DashboardStore(app, eventBus) }
    /**
     * CallbackDialogs, ContextMenuTitles and ContextMenuUtil are passed by type name, which in
     * Kotlin refers to an object or companion object rather than creating a new instance.
     */
    val chatManager by lazy {
        RecentCallsRepository(app,
            app.profile,
            app.avatarHashes,
            app.extensionsByNumber,
            app.roomDatabase.smsDao,
            app.contactsStore,
            chatUtils,
            fileUtils,
            CallbackDialogs,
            ContextMenuTitles,
            ContextMenuUtil,
        )
    }
    /**
     * confManager and callsManager are app.contactsStore and app.presenceStore, captured when the
     * container was created.
     */
    val callManager by lazy {
        DashboardActions(
            app,
            callUtils,
            messageUtils,
            app.pjsipManager.securityProvider,
            confManager,
            callsManager,
            profile,
            eventBus,
            app.connectionStatus,
            meetingUtils,
            renleVia,
            credentialsCrypto
        )
    }
    /**
     * pbxWareConfig comes from PbxwareConfig.getInstance(App.instance), not from the app passed
     * in.
     */
    val dashboard by lazy {
        CallOptionsRepository(app,
            app.profile,
            app.prefs,
            app.connectionStatus,
            app.dashboard,
            app.pwService,
            eventBus,
            pbxWareConfig,
            app.roomDatabase.registrationDao,
            analyticsRepository)
    }
    /**
     * The NORMALIZE_CONTACT_NUMBERS preference, with false as the default, is read only at the
     * first build, so later changes do not reach this instance. newSingleThreadContext gives the
     * repository its own dedicated thread.
     */
    val favorites by lazy {
        FavoritesDashboardModuleRepository(
            contactUtils,
            app.applicationContext,
            app.roomDatabase.extensionsDao,
            app.extensionsByNumber,
            app.prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false),
            app.contentResolver, newSingleThreadContext("FavoritesDashboardModuleRepository"),
            favoritesDao)
    }
    /**
     * This uses the serverAddress of the profile saved at construction.
     */
    val server by lazy { ServerRepository(profile.serverAddress, serverCrypto) }


    // region - Utilities
    private val chatUtils = CallUtilsImpl()
    /**
     * These helpers are created eagerly with the container and shared by the lazy builders above.
     */
    private val fileUtils = RecentCallActions()
    private val callUtils = CreateConference()
    private val messageUtils = ChatPickResultHandler()
    private val confManager = app.contactsStore
    private val callsManager = app.presenceStore
    private val contactUtils = ContactUtils()
    /**
     * This uses the global App.instance rather than the app constructor argument.
     */
    private val pbxWareConfig = PbxwareConfig.getInstance(App.instance)
    private val serverCrypto = ServerCrypto()
    private val favoritesDao = app.roomDatabase.attachmentDao
    // endregion
}
