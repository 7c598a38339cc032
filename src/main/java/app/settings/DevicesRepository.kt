/*
 * Turns dashboard results from an event bus into a list of registered devices, exposed as a
 * read-only state flow. Callers register the repository on the bus first, then call
 * requestDashboardData, which posts a fetch request on the default bus only while the network is
 * up. The fetched event comes back on the main thread and, on success, is mapped contact by
 * contact and replaces the whole list. The register and unregister methods check the current state
 * first, so repeated calls do nothing.
 */
package app.settings

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.DashboardResponse
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.settings.RegisteredDeviceModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DevicesRepository(
    private val app: App,
    private val eventBus: EventBus,
    private val appName: String
) {
    /**
     * Starts empty, so collectors see an empty list until the first successful fetch.
     */
    private val dashboardState = MutableStateFlow<List<RegisteredDeviceModel>>(emptyList())

    val devices = dashboardState.asStateFlow()

    private fun publishContacts(response: DashboardResponse) {
        // Expects an already lowercased agent, and the first matching check wins. An agent with
        // "android" is MOBILE, and one with "web" is WEB even if it also names the app. For
        // appName "Foo Bar", an agent containing "foo" is DESKTOP, and anything else is DESKPHONE.
        fun deviceTypeOf(userAgent: String): RegisteredDeviceModel.DeviceType {
            return when {
                userAgent.contains("ios") -> RegisteredDeviceModel.DeviceType.MOBILE
                userAgent.contains("android") -> RegisteredDeviceModel.DeviceType.MOBILE
                userAgent.contains("web") -> RegisteredDeviceModel.DeviceType.WEB
                userAgent.contains(appName.split(" ")[0].lowercase()) -> RegisteredDeviceModel.DeviceType.DESKTOP
                else -> RegisteredDeviceModel.DeviceType.DESKPHONE
            }
        }

        val contacts = response.extensionInfo.contacts
            .map {
                // Lowercased first, so both "DO" and "do" become "d_" below.
                val isoCode = it.countryIsoCode.lowercase()
                RegisteredDeviceModel(
                    deviceTypeOf(it.userAgent.lowercase()),
                    it.userAgent,
                    it.ipAddressAndPort,
                    if (isoCode == "do") "d_" else isoCode
                )
            }
        // Assigning replaces the list, and a StateFlow emits only when the new list is not equal
        // to the current one.
        dashboardState.value = contacts
    }

    fun requestDashboardData() {
        if (app.isNetworkAvailable) {
            EventBus.getDefault().post(PwEvents.FetchDashboardData())
        }
    }

    fun registerEventBus() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    fun unregisterEventBus() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashboardDataUpdated(event: PwEvents.DashboardDataFetched) {
        // On failure the previous list stays published.
        if (event.isSuccess) {
            val dashboardResponse = event.dashboardResponse
            publishContacts(dashboardResponse)
        }
    }
}
