/*
 * Holds the call-option state shown to the user (callback number, forced callback, call forwarding
 * and caller ID) as read-only StateFlows, and exposes voicemail LiveData read straight from the
 * DAO. Values come from the PBX enhanced-service config, the dashboard response, shared
 * preferences and the profile, and are pushed by the load and refresh methods. After
 * registerEvents, EventBus events call those same methods on the main thread, so a caller must
 * register to get live updates and unregister to stop them.
 */
package app.calls.ui

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import analytics.AnalyticsRepository
import app.chat.Voicemail
import app.chat.VoicemailDao
import app.notification.ConnectionStatus
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.DashboardResponse
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CallOptionsRepository(
    private val app: App,
    val profile: Profile,
    val prefs: SharedPreferences,
    val connectionStatus: ConnectionStatus,
    val dashboardResponse: DashboardResponse?,
    val pwService: PwService?,
    private val eventBus: EventBus,
    private val pbxwareConfig: PbxwareConfig,
    private val voicemailDao: VoicemailDao,
    private val analyticsRepository: AnalyticsRepository
) {

    /**
     * Callback text and validity are set together by updateCallbackNumber; when no number is
     * usable the text holds a localized placeholder rather than a number.
     */
    private val _callbackNumber = MutableStateFlow("")
    private val _callbackEnabled = MutableStateFlow(false)
    private val _callbackNumberValid = MutableStateFlow(false)
    val callbackNumberFlow = _callbackNumber.asStateFlow()
    val callbackEnabledFlow = _callbackEnabled.asStateFlow()
    val callbackNumberValidFlow = _callbackNumberValid.asStateFlow()


    /**
     * The forwarding flows start at false or empty and keep those values until a load or refresh
     * method runs.
     */
    private val _forwardingEnhancedEnabled = MutableStateFlow(false)
    private val _forwardingNumber = MutableStateFlow("")
    private val _forwardingEnabled = MutableStateFlow(false)
    val forwardingEnhancedEnabledFlow = _forwardingEnhancedEnabled.asStateFlow()
    val forwardingNumberFlow = _forwardingNumber.asStateFlow()
    val forwardingEnabledFlow = _forwardingEnabled.asStateFlow()

    private val _callerIdEnhancedEnabled = MutableStateFlow(false)
    private val _callerIdNumber = MutableStateFlow("")
    val callerIdEnhancedEnabledFlow = _callerIdEnhancedEnabled.asStateFlow()
    val callerIdNumberFlow = _callerIdNumber.asStateFlow()

    /**
     * Each read of this getter calls the DAO again, so observers should keep the instance they
     * subscribed to.
     */
    val newVoicemailCountLive: LiveData<Int> get() = voicemailDao.unseenCount

    val voicemailLive: LiveData<List<Voicemail>> get() = voicemailDao.getByFolderLive(2)

    /**
     * The default argument is evaluated at each call, so calling with no argument uses whatever
     * app.dashboard holds at that moment.
     */
    fun refreshCallForwarding(dashboard: DashboardResponse? = app.dashboard) {
        val enhancedCallForwarding = pbxwareConfig.isEnhancedServiceEnabled("call_forward")
        applyForwardingState(enhancedCallForwarding, dashboard)
    }

    /**
     * When enhanced forwarding is enabled but there is no dashboard yet, the method returns early
     * and the last forwarding values stay shown. An empty or null forwarding number shows the
     * set-forwarding prompt instead. When the service is disabled, the text becomes the
     * not-enabled message and the switch is forced off.
     */
    private fun applyForwardingState(enhancedCallForwarding: Boolean, dashboard: DashboardResponse?) {
        if (enhancedCallForwarding) {
            if (dashboard == null) return

            _forwardingEnabled.value = dashboard.callForwardingEnabled

            if (dashboard.callForwardingNumber.isNullOrEmpty()) {
                _forwardingNumber.value = app.getString(R.string.set_call_forwarding)
            } else {
                _forwardingNumber.value = dashboard.callForwardingNumber
            }
        } else {
            _forwardingNumber.value = app.getString(R.string.not_enabled_enhanced_services)
            _forwardingEnabled.value = false
        }
    }

    /**
     * EventBus rejects a second registration of the same subscriber, so the check makes repeated
     * calls harmless.
     */
    fun registerEvents() {
        if (!eventBus.isRegistered(this))
            eventBus.register(this)
    }

    fun unregisterEvents() {
        if (eventBus.isRegistered(this))
            eventBus.unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so every flow update below happens
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallbackPhonesChangedEvent(event: PwEvents.CallbackPhonesChangedEvent) {
        updateCallbackNumber(event.phoneCount)
    }

    /**
     * Analytics is recorded only for enabled changes, but the number is reloaded from preferences
     * in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallerIdNumberChanged(event: PwEvents.CallerIdNumberChanged) {
        Logger.log(LOGTAG, "onCallerIdNumberChanged: ")
        if (event.enabled) {
            Logger.log(LOGTAG, "Analytics: call_caller_id_updated")
            analyticsRepository.callCallerIdUpdated()
        }
        loadCallerIdNumber()
    }

    /**
     * A failed fetch is ignored, so the previous forwarding state stays on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashboardDataUpdated(event: PwEvents.DashboardDataFetched) {
        if (event.isSuccess) refreshCallForwarding(event.dashboardResponse)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnhancedServicesUpdated(event: PwEvents.EnhancedServicesUpdated) {
        Logger.log(LOGTAG, "onEnhancedServicesUpdated")

        loadForwardingEnhanced()
        loadCallerIdEnhanced()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onForceCallbackChange(event: PwEvents.CallbackForcedChanged) {
        Logger.log(LOGTAG_FORCECALLBACK, "onForceCallbackChange")
        loadCallbackEnabled()
    }

    /**
     * The profile's phone number wins whenever it is non-empty. Otherwise the count decides the
     * message: for example, a count of 2 with no profile number shows "not selected", while a
     * count of 0 shows "no number defined". The number is marked valid only in the first case.
     */
    fun updateCallbackNumber(phoneCount: Int) {
        Logger.log(LOGTAG, "emitting switch enabled")

        if (!app.profile.phoneNumber.isNullOrEmpty()) {
            _callbackNumber.value = app.profile.phoneNumber
            _callbackNumberValid.value = true
        } else {
            if (phoneCount > 0) {
                _callbackNumber.value = app.getString(R.string.callback_number_is_not_selected)
                _callbackNumberValid.value = false
            } else {
                _callbackNumber.value = app.getString(R.string.no_number_defined)
                _callbackNumberValid.value = false
            }
        }
    }

    fun loadCallerIdEnhanced() {
        val enhancedServiceEnabled = pbxwareConfig.isEnhancedServiceEnabled("callerid")
        Logger.log(LOGTAG, "loadCallerIdBlockedEnhancedEnabled: enhancedEnabled: $enhancedServiceEnabled")

        _callerIdEnhancedEnabled.value = enhancedServiceEnabled
    }

    /**
     * A null result leaves the flow unchanged. An empty value is replaced by the profile
     * extension, and that extension is persisted, so later reads return it directly.
     */
    fun loadCallerIdNumber() {
        val savedCallerIdNumber = prefs.getString("CALLER_ID_NUMBER", "")
        Logger.log(LOGTAG, "loadCallerIdNumber: $savedCallerIdNumber")

        if (savedCallerIdNumber == null) {
            return
        }

        // Nothing saved yet: fall back to the profile's extension
        if (savedCallerIdNumber.isEmpty()) {
            prefs.edit { putString("CALLER_ID_NUMBER", profile.extension) }
            _callerIdNumber.value = profile.extension
        } else {
            _callerIdNumber.value = savedCallerIdNumber
        }
    }

    /**
     * This reads app.prefs rather than the injected prefs, using the same key that the
     * forced-callback switch writes.
     */
    fun loadCallbackEnabled() {
        val useCallbackAlways = app.prefs.getBoolean("useCallbackAlways", false)
        _callbackEnabled.value = useCallbackAlways
    }

    /**
     * Unlike refreshCallForwarding, this also publishes the enhanced flag itself, and it always
     * uses app.dashboard.
     */
    fun loadForwardingEnhanced() {
        Logger.log(LOGTAG, "loadForwardingEnhancedEnabled: ")
        val enhancedCallForwarding =
            pbxwareConfig.isEnhancedServiceEnabled("call_forward")
        _forwardingEnhancedEnabled.value = enhancedCallForwarding

        applyForwardingState(enhancedCallForwarding, app.dashboard)
    }

    companion object {
        private const val LOGTAG = "CallOptionsRepo"
        private const val LOGTAG_FORCECALLBACK = "ForceCallback"
    }
}
