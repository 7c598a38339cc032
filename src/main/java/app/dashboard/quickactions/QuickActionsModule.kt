/*
 * A dashboard module that inflates the quick-actions layout into the given root and wires six
 * buttons to view-model calls or to the Callback. It keeps their visibility in step with three
 * view-model flags. attach must run first: it finds the buttons, sets listeners, starts observing
 * and registers with the EventBus, and dispose unregisters. The host hands picker results to the
 * view model through the public methods taking an Intent. A group-chat-created event, delivered on
 * the main thread, is forwarded with its chat id.
 */
package app.dashboard.quickactions

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.dashboard2.DashboardModule
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuickActionsModule(
    private val viewModel: QuickActionsDashboardModuleViewModel,
    private val fragment: Fragment,
    private val eventBus: EventBus,
    private val callback: Callback
) : DashboardModule() {

    /**
     * Receives three visibility flags; hideActions sends all false and showSmsSelected sends true,
     * false, true.
     */
    interface Callback {
        fun onFlagsUpdated(isVisible: Boolean, smsEnabled: Boolean, meetingEnabled: Boolean)
    }

    /**
     * All button references stay null until attach and are used only through safe calls, so
     * earlier clicks or visibility updates do nothing.
     */
    private var startConferenceButton: View? = null
    private var chatButton: View? = null
    private var smsButton: View? = null
    private var joinMeetingButton: View? = null
    private var instantMeetingButton: View? = null
    private var scheduleMeetingButton: View? = null

    override fun attach(context: Context, root: ViewGroup, fragment: Fragment) {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // With attachToRoot true, inflate returns root itself. The lookups below therefore search
        // the whole root, and these ids must not clash with other modules in it.
        val view = inflater.inflate(R.layout.dashboard_module_quick_actions, root, true)
        startConferenceButton = view?.findViewById(R.id.quickActionsDashboardModuleViewStartConference)
        chatButton = view?.findViewById(R.id.quickActionsDashboardModuleViewNewChat)
        smsButton = view?.findViewById(R.id.quickActionsDashboardModuleViewSendSMSMMS)
        joinMeetingButton = view?.findViewById(R.id.quickActionsDashboardModuleViewJoinMeeting)
        instantMeetingButton = view?.findViewById(R.id.quickActionsDashboardModuleViewInstantMeeting)
        scheduleMeetingButton = view?.findViewById(R.id.quickActionsDashboardModuleViewScheduleMeeting)

        // Listeners and observers are set before registration, so an event delivered right after
        // register finds the module fully wired.
        bindClickListeners()
        observeState()
        registerEventBus()
    }

    /**
     * Unregistering here stops event delivery after the module is disposed; the isRegistered
     * guards make repeated dispose calls harmless.
     */
    override fun dispose() {
        super.dispose()
        unregisterEventBus()
    }

    private fun bindClickListeners() {
        // The conference button opens the conference picker (2257, read back as a conference) and
        // the chat button the chat picker (2256, read back as a new chat).
        startConferenceButton?.setOnClickListener { startConference() }
        chatButton?.setOnClickListener { startMeeting() }
        smsButton?.setOnClickListener { sendSmsMms() }
        joinMeetingButton?.setOnClickListener { openNewChat() }
        instantMeetingButton?.setOnClickListener { hideActions() }
        scheduleMeetingButton?.setOnClickListener { showSmsSelected() }
    }

    private fun observeState() {
        // Each observer reads the other flag's current value with !!, so both smsEnabled and
        // chatDisabled must already hold a value when either fires, or a NullPointerException is
        // thrown.
        observe(viewModel.chatDisabled, fragment) {
            setChatVisibility(chatDisabled = it)
            setSmsVisibility(
                chatDisabled = it,
                smsEnabled = viewModel.smsEnabled.value!!
            )
        }
        // Chat visibility is recomputed here too, so whichever flag changes last leaves both
        // buttons consistent.
        observe(viewModel.smsEnabled, fragment) {
            setChatVisibility(chatDisabled = viewModel.chatDisabled.value!!)
            setSmsVisibility(
                chatDisabled = viewModel.chatDisabled.value!!,
                smsEnabled = it
            )
        }
        // The three meeting buttons always share one visibility.
        observe(viewModel.meetingEnabled, fragment) {
            setMeetingVisibility(
                meetingEnabled = it
            )
        }
    }

    private fun hideActions() {
        callback.onFlagsUpdated(false, false, false)
    }

    private fun openNewChat() {
        viewModel.startChat(fragment)
    }

    private fun startConference() {
        viewModel.enableSmsAction(fragment, 2257, true)
    }

    private fun showSmsSelected() {
        callback.onFlagsUpdated(true, false, true)
    }

    private fun sendSmsMms() {
        viewModel.performAction(fragment, 5342)
    }

    private fun startMeeting() {
        viewModel.enableMeetingAction(fragment, 2256, true)
    }

    private fun setChatVisibility(chatDisabled: Boolean) {
        chatButton?.visibility = if (chatDisabled) View.GONE else View.VISIBLE
    }

    private fun setMeetingVisibility(meetingEnabled: Boolean) {
        if (meetingEnabled) {
            instantMeetingButton?.visibility = View.VISIBLE
            joinMeetingButton?.visibility = View.VISIBLE
            scheduleMeetingButton?.visibility = View.VISIBLE
        } else {
            instantMeetingButton?.visibility = View.GONE
            joinMeetingButton?.visibility = View.GONE
            scheduleMeetingButton?.visibility = View.GONE
        }
    }

    /**
     * The only difference between branches is how a disabled SMS button hides. With chat disabled
     * it becomes INVISIBLE and keeps its layout slot; otherwise it is GONE. For example,
     * chatDisabled true and smsEnabled false gives INVISIBLE and not clickable, while chatDisabled
     * false gives GONE.
     */
    private fun setSmsVisibility(chatDisabled: Boolean, smsEnabled: Boolean) {
        if (chatDisabled) {
            smsButton?.visibility =
                if (smsEnabled) View.VISIBLE
                else View.INVISIBLE
            smsButton?.isClickable = smsEnabled
        } else {
            smsButton?.visibility =
                if (smsEnabled) View.VISIBLE
                else View.GONE
            smsButton?.isClickable = smsEnabled
        }
    }

    /**
     * EventBus calls this by reflection, hence the unused suppression, and only between
     * registerEventBus and unregisterEventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onGroupChatCreated(groupChatCreatedEvent: PwEvents.MyGroupChatCreated) {
        viewModel.startMeeting(fragment, groupChatCreatedEvent.chatId)
    }

    fun launchConferenceSelection(data: Intent) {
        viewModel.handleShareIntent(fragment.requireContext(), data)
    }

    fun launchChatSelection(data: Intent) {
        viewModel.handleActivityResult(fragment, data)
    }

    fun handleActivityResult(data: Intent) {
        viewModel.handleIntent(data)
    }

    /**
     * EventBus rejects a second register of the same subscriber, so the isRegistered check keeps
     * repeated attach calls from throwing.
     */
    fun registerEventBus() {
        if (!eventBus.isRegistered(this)) eventBus.register(this)
    }

    fun unregisterEventBus() {
        if (eventBus.isRegistered(this)) eventBus.unregister(this)
    }
}
