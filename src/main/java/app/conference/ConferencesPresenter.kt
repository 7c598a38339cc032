/*
 * Implements PhoneCallActions largely by passing each call on to ConferenceUtils,
 * CreateConference, the profile or the conference managers. Its own state is the isLoading flag:
 * isCallActive raises it and asks a connected service to fetch calls, and
 * onActiveCallsFetchedEvent lowers it when the fetch result arrives. That event reaches the
 * presenter only while it is registered on the EventBus, which hangUp does and endCall undoes.
 * hangUp must therefore run before isCallActive for the flag to clear after a fetch.
 */
package app.conference

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.call.CallsManager
import app.call.ConferenceListState
import app.call.ConferencesManager
import app.call.DynamicConferencesManager
import app.conferenceutil.ConferenceUtils
import app.conferenceutil.CreateConference
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConferencesPresenter(
    private val dynamicConferencesManager: DynamicConferencesManager,
    private val staticConferencesManager: ConferenceListState,
    private val conferencesManager: ConferencesManager,
    private val eventBus: EventBus,
    private val profile: Profile,
    private val callsManager: CallsManager,
    private val conferenceUtils: ConferenceUtils,
    private val createConference: CreateConference,
    private val currentUserExtension: String,
    private val pwService: PwService?,
    private val pbxwareConfig: PbxwareConfig
) : PhoneCallActions {

    /**
     * Exposed read-only through observeCallState; it stays true while an active-calls fetch is in
     * flight.
     */
    private val isLoading = MutableStateFlow(false)

    override fun observeCallState(): StateFlow<Boolean> = isLoading.asStateFlow()

    /**
     * getRecentCalls exposes the flow of the dynamic conference manager, while observeRecentCalls
     * exposes the flow of the static conference list.
     */
    override fun getRecentCalls(): StateFlow<List<ConferenceModel>> =
        dynamicConferencesManager.callModelsFlow

    override fun observeRecentCalls(): StateFlow<List<ConferenceModel>> =
        staticConferencesManager.callModelsFlow

    override fun dialNumber(context: Context, conferenceUid: String) {
        conferenceUtils.dialNumber(context, conferenceUid)
    }

    override fun startCallFromFragment(fragment: Fragment, requestCode: Int, autoStart: Boolean) {
        createConference.startCallFromFragment(fragment, requestCode, autoStart)
    }

    override fun getDisplayName(): String = profile.extension

    override fun getCallerId(): String = profile.userId

    override fun onCallIntent(data: Intent) {
        conferenceUtils.onCallIntent(data, eventBus)
    }

    override fun onDialIntent(data: Intent) {
        createConference.start(data, conferencesManager, callsManager, profile, eventBus)
    }

    /**
     * Returns true only when a service exists and is connected, after starting fetchCalls; in that
     * case isLoading stays true until the fetched event arrives. With no service or no connection,
     * the flag is reset at once and false is returned.
     */
    override fun isCallActive(): Boolean {
        isLoading.value = true
        pwService?.let {
            return if (it.isConnected) {
                it.fetchCalls()
                true
            } else {
                isLoading.value = false
                false
            }
        } ?: run {
            isLoading.value = false
            return false
        }
    }

    override fun callEntry(context: Context, conference: ConferenceModel) {
        conferenceUtils.callEntry(eventBus, context, conference)
    }

    override fun startCallForResult(fragment: Fragment, requestCode: Int) {
        conferenceUtils.startCallForResult(fragment, requestCode)
    }

    /**
     * The isRegistered check makes repeated calls harmless, since greenrobot EventBus throws when
     * a subscriber that is already registered registers again.
     */
    override fun hangUp() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    /**
     * Counterpart of hangUp; once unregistered, ActiveCallsFetched events no longer reach
     * onActiveCallsFetchedEvent.
     */
    override fun endCall() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }

    /**
     * Conferences are allowed unless the server configuration marks them HIDDEN; every other
     * HideConferences value returns true.
     */
    override fun hasPermission(): Boolean =
        pbxwareConfig.additionalConfig.hideConferences != PbxwareConfig.AdditionalConfig.HideConferences.HIDDEN

    /**
     * Passes the current user's extension and the service's current calls, or null for the calls
     * when there is no service.
     */
    override fun canCall(context: Context, conference: ConferenceModel): Boolean =
        conferenceUtils.canCall(
            eventBus,
            context,
            conference,
            currentUserExtension,
            pwService?.calls
        )

    /**
     * Delivered on the main thread per the Subscribe annotation, and ends the loading state
     * started by isCallActive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActiveCallsFetchedEvent(event: PwEvents.ActiveCallsFetched) {
        isLoading.value = false
    }
}
