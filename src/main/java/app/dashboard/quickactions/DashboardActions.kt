/*
 * Gathers the dashboard's quick actions behind one class, so callers pass only a Fragment, Context
 * or result Intent. Most methods forward to a single collaborator: conference creation, chat
 * creation, the number-entry SMS/MMS helper or the meeting utilities. Each call is supplied with
 * the managers, profile, connection status and event bus given at construction. The picker methods
 * start a contact selection under a request code, and the methods taking an Intent consume such a
 * selection's result, so a picker call precedes its matching result handler.
 */
package app.dashboard.quickactions

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.call.CallsManager
import app.call.ConferencesManager
import app.chat.actions.CreateChat
import chat.message.MessageType
import chat.message.isInMask
import app.conferenceutil.CreateConference
import app.crypto.CredentialVault
import app.meetingutils.MeetingUtils
import app.renlevia.RenleViaApi
import app.notification.ConnectionStatus
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.snetconnect.mobile6.R
import kotlinx.coroutines.flow.StateFlow
import numberentry.NumberEntry
import org.greenrobot.eventbus.EventBus

class DashboardActions(
    private val app: App,
    private val createConference: CreateConference,
    private val createChat: CreateChat,
    private val sendSmsMms: NumberEntry,
    private val confManager: ConferencesManager,
    private val callsManager: CallsManager,
    private val profile: Profile,
    private val eventBus: EventBus,
    private val connectionStatus: ConnectionStatus,
    private val meetingUtils: MeetingUtils,
    private val renleVia: RenleViaApi,
    credentialsCrypto: CredentialVault
) {

    /**
     * The three flags are taken once, at construction, from the app profile's call settings;
     * callers observe them to show or hide the matching actions.
     */
    val smsEnabledFlow: StateFlow<Boolean> = app.profile.callSettings.smsEnabledFlow()
    val meetingEnabledFlow: StateFlow<Boolean> = app.profile.callSettings.meetingEnabledFlow()
    val chatDisabledFlow: StateFlow<Boolean> = app.profile.callSettings.chatDisabledFlow()

    fun startMeetingFlow(fragment: Fragment) {
        meetingUtils.startMeeting(fragment)
    }

    fun startChat(context: Context, data: Intent) {
        createChat.handlePickContactsResult(context, data, app, connectionStatus, eventBus)
    }

    fun startConference(data: Intent) {
        createConference.start(
            data, confManager, callsManager, profile, eventBus
        )
    }

    /**
     * requireContext throws if the fragment is not attached, so this must run while it is. Both
     * listeners are built from the same context as the picked-contacts call.
     */
    fun sendSms(fragment: Fragment, data: Intent) {
        sendSmsMms.onContactsPicked(
            fragment.requireContext(),
            fragment.parentFragmentManager,
            data,
            sendSmsMms.createChangeListener(fragment.requireContext()),
            sendSmsMms.createValidateListener(fragment.requireContext())
        )
    }

    fun openChat(context: Context, chatId: Long) {
        createChat.openChat(context, chatId)
    }

    /**
     * Group creation is offered only when CREATE_GROUP is set in the profile's feature-flag mask.
     */
    fun pickContacts(fragment: Fragment, request: Int, singleSelection: Boolean) {
        createChat.startPickContacts(
            fragment,
            request,
            singleSelection,
            MessageType.CREATE_GROUP.isInMask(profile.featureFlags),
            PickContactsActivity.ChatLaunchScreen.DASHBOARD
        )
    }

    fun startSmsFlow(fragment: Fragment, requestCode: Int, skipGroups: Boolean) {
        createConference.startCallFromFragment(fragment, requestCode, skipGroups)
    }

    /**
     * A null or empty SMS number counts as SMS not enabled. The user then gets a long toast and no
     * picker opens, so no result for requestCode will arrive.
     */
    fun checkSmsEnabledAndSend(fragment: Fragment, requestCode: Int) {
        val fileredNumber = profile.filedSmsNumber
        if (fileredNumber.isNullOrEmpty()) {
            Toast.makeText(fragment.requireContext(), R.string.sms_not_enabled, Toast.LENGTH_LONG).show()
        } else {
            sendSmsMms.pickContacts(fragment, requestCode)
        }
    }
}
