/*
 * Keeps the conference managers, event bus, profile and config it is given, and combines them into
 * a ConferencesPresenter each time the repository is requested. The profile's extension is read at
 * each call rather than stored, and pwService may be null and is passed on unchanged.
 */
package containers

import app.call.CallsManager
import app.call.ConferenceListState
import app.call.ConferencesManager
import app.call.DynamicConferencesManager
import app.conference.ConferencesPresenter
import app.conference.PhoneCallActions
import app.conferenceutil.ConferenceUtils
import app.conferenceutil.CreateConference
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.PbxwareConfig
import com.zenvavan.glocomgo.pw.model.Profile
import org.greenrobot.eventbus.EventBus

/**
 * What the conference list screen needs, held while the screen exists (ServiceContainer's
 * initConferencesController / releaseConferencesController).
 */
class ConferencesFragmentContainer(
    private val conferencesManager: ConferencesManager,
    private val dynamicConferencesManager: DynamicConferencesManager,
    private val staticConferencesManager: ConferenceListState,
    private val eventBus: EventBus,
    private val profile: Profile,
    private val callsManager: CallsManager,
    private val pwService: PwService?,
    private val pbxwareConfig: PbxwareConfig,
) {
    /**
     * Created once per container, so every presenter it makes shares these two helpers.
     */
    private val conferenceUtils = ConferenceUtils()
    private val createConference = CreateConference()

    /** A new presenter for each view model. */
    fun getConferencesRepository(): PhoneCallActions = ConferencesPresenter(
        dynamicConferencesManager,
        staticConferencesManager,
        conferencesManager,
        eventBus,
        profile,
        callsManager,
        conferenceUtils,
        createConference,
        profile.extension,
        pwService,
        pbxwareConfig
    )
}
