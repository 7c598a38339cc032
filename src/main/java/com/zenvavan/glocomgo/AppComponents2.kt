/*
 * Holds fifteen dialer collaborators and turns them into one dialer interactor the first time it
 * is asked for. Each constructor argument is handed unchanged, by name, to a
 * PhoneDialerRepository. Callers see that object only through the DialogController type. Nothing
 * else reads the stored fields, so the class does nothing until interactor is read.
 */
package com.zenvavan.glocomgo

import android.content.ContentResolver
import android.content.SharedPreferences
import app.calls.CallbackDialogs
import app.chat.ExtensionDao2
import app.contacts3.InsertContactUtil
import app.dialer.DialogController
import app.dialer.PhoneDialerRepository
import app.notification.ConnectionStatus
import app.notification.NotificationHelper
import solsabex.SolsaBexDao
import com.zenvavan.glocomgo.pw.model.Profile
import keytone.KeyToneListener
import app.call.CallUtils
import app.call.MakeCallDialogs
import numberentry.NumberEntry
import org.greenrobot.eventbus.EventBus
import app.phone.PhoneUtils

class AppComponents2(
    private val connectionStatus: ConnectionStatus,
    private val sharedPreferences: SharedPreferences,
    private val phoneUtils: PhoneUtils,
    private val profile: Profile,
    private val makeCallUtils: CallUtils,
    private val callbackUtil: CallbackDialogs,
    private val makeCallDialogs: MakeCallDialogs,
    private val sendSmsMms: NumberEntry,
    private val insertContactUtil: InsertContactUtil,
    private val keyTonePlayer: KeyToneListener,
    private val eventBus: EventBus,
    private val commonNotificationsManager: NotificationHelper,
    private val solsaBexDao: SolsaBexDao,
    private val extensionDao: ExtensionDao2,
    private val contentResolver: ContentResolver
) {
    /**
     * Kotlin's default lazy is synchronized, so reads from several threads still build one
     * PhoneDialerRepository, and every later read returns that same instance. Any change to the
     * repository's constructor must be mirrored in the named arguments below.
     */
    val interactor: DialogController by lazy {
        PhoneDialerRepository(
            connectionStatus = connectionStatus,
            sharedPreferences = sharedPreferences,
            phoneUtils = phoneUtils,
            profile = profile,
            makeCallUtils = makeCallUtils,
            callbackUtil = callbackUtil,
            makeCallDialogs = makeCallDialogs,
            sendSmsMms = sendSmsMms,
            insertContactUtil = insertContactUtil,
            keyTonePlayer = keyTonePlayer,
            eventBus = eventBus,
            commonNotificationsManager = commonNotificationsManager,
            solsaBexDao = solsaBexDao,
            extensionDao = extensionDao,
            contentResolver = contentResolver
        )
    }
}
