/*
 * Holds static and dynamic conferences in two copy-on-write lists, plus sets of numbers marked
 * active and numbers this device started. Each mutating method updates the matching list and tells
 * the matching display model, staticConferencesManager or dynamicConferencesManager. It then calls
 * publish, which rebuilds the number-keyed StateFlow and posts the whole list to LiveData. Lookups
 * search static conferences first, then dynamic ones. Participant changes edit the stored
 * Conference objects in place and go through changed, which picks the display model.
 */
package app.call

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Conference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The conferences the app knows: static ones (the server's meet-me rooms) and dynamic ones
 * (started from calls, type 1), with their participants. App holds the one instance
 * (App.contactsStore). Every change is published to the display models (staticConferencesManager,
 * dynamicConferencesManager), to conferenceState.flow (all conferences by number) and to the
 * getConferences() LiveData.
 */
class ConferencesManager {

    /**
     * Copy-on-write lists, so lookups and publish iterate over a snapshot while another thread
     * adds or removes.
     */
    private val staticConferences = CopyOnWriteArrayList<Conference>()
    private val dynamicConferences = CopyOnWriteArrayList<Conference>()
    /**
     * Holds the numbers passed to markConferenceActive. clearActiveCalls empties it, and
     * removeConference drops single numbers.
     */
    private val activeNumbers: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    private val startedByMe: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    /**
     * Starts with an empty list, so observers get a value before the first publish.
     */
    private val conferencesLive = MutableLiveData<ArrayList<Conference>>(ArrayList())

    val staticConferencesManager = ConferenceListState()
    /**
     * Reads App.getInstance() when the manager is built, so App must be available by then.
     */
    val dynamicConferencesManager = DynamicConferencesManager(App.getInstance().extensionsByNumber)
    val conferenceState = ConferenceState()

    /** All conferences keyed by number. */
    class ConferenceState {
        // Marked internal, so writes are limited to this module; in this class only publish sets
        // it.
        internal val state = MutableStateFlow<Map<String, Conference>>(emptyMap())
        val flow: StateFlow<Map<String, Conference>> = state.asStateFlow()
    }

    /**
     * Returns a copied list. The Conference objects in it are the stored ones, so changing them
     * directly skips publish.
     */
    fun getStaticConferences(): List<Conference> = ArrayList(staticConferences)

    fun getDynamicConferences(): List<Conference> = ArrayList(dynamicConferences)

    fun getConferences(): LiveData<ArrayList<Conference>> = conferencesLive

    /** The conferences a call of this device was added into since the calls were last fetched. */
    fun getActiveConferences(): List<Conference> = all().filter { activeNumbers.contains(it.number) }

    fun getConferenceByNumber(number: String?): Conference? {
        if (number.isNullOrEmpty()) return null
        // all() puts static conferences before dynamic ones, so when both share a number the
        // static conference is found.
        return all().firstOrNull { it.number == number }
    }

    fun getConferenceById(uid: String?): Conference? {
        if (uid.isNullOrEmpty()) return null
        return all().firstOrNull { it.uid == uid }
    }

    /** The server's meet-me rooms replace the static conferences. */
    fun setMeetmeRooms(rooms: List<Conference>?) {
        staticConferences.clear()
        if (rooms != null) staticConferences.addAll(rooms)
        staticConferencesManager.setConferences(ArrayList(staticConferences))
        publish()
    }

    /** Adds a conference started from a call (a dynamic one). */
    fun addConference(conference: Conference) {
        dynamicConferences.add(conference)
        dynamicConferencesManager.addDynamicConference(conference)
        publish()
    }

    /** Takes a conference the server changed in place of the stored one with its uid or number. */
    fun updateConference(conference: Conference) {
        // Matched by uid first, falling back to number when the uid is unknown or empty.
        val old = getConferenceById(conference.uid) ?: getConferenceByNumber(conference.number)
        if (old == null) {
            // An unknown conference is added as a dynamic one, whatever kind it is.
            addConference(conference)
            return
        }
        if (dynamicConferences.remove(old)) {
            // The new object goes to the end of the list, so a changed dynamic conference moves to
            // the last position.
            dynamicConferences.add(conference)
            dynamicConferencesManager.updateDynamicConference(conference)
        } else {
            // Static conferences are replaced at the same index, which keeps their order.
            staticConferences[staticConferences.indexOf(old)] = conference
            staticConferencesManager.updateCallModel(conference)
        }
        publish()
    }

    /** Drops a conference the server ended (by uid). */
    fun removeConference(uid: String?) {
        val conference = getConferenceById(uid) ?: return
        // remove matches by equals. The static branch sends the whole static list again rather
        // than one item.
        if (dynamicConferences.remove(conference)) {
            dynamicConferencesManager.removeDynamicConference(conference)
        } else if (staticConferences.remove(conference)) {
            staticConferencesManager.setConferences(ArrayList(staticConferences))
        }
        // Also drops the conference's active mark, so getActiveConferences stops returning it.
        activeNumbers.remove(conference.number)
        publish()
    }

    fun markConferenceActive(number: String?) {
        if (number != null) activeNumbers.add(number)
    }

    /** Forgets which conferences were active, before the server's list of calls is applied. */
    fun clearActiveCalls() {
        // Does not publish, because the active set is not part of the published state.
        activeNumbers.clear()
    }

    /** Remembers the number of a dynamic conference this device started. */
    fun saveMeetMeNumber(number: String) {
        startedByMe.add(number)
    }

    fun isStartedByMe(number: String?): Boolean = number != null && startedByMe.contains(number)

    fun addParticipant(conferenceNumber: String?, participant: Conference.Participant) {
        val conference = getConferenceByNumber(conferenceNumber) ?: return
        // A participant whose extension is already listed is not added again, but changed still
        // publishes.
        if (conference.findParticipant(participant.extension) == null) {
            conference.participants.add(participant)
        }
        changed(conference)
    }

    fun removeParticipant(conferenceNumber: String?, participant: Conference.Participant) {
        val conference = getConferenceByNumber(conferenceNumber) ?: return
        // If no participant has that extension, the passed object itself is removed, matched by
        // equals.
        val stored = conference.findParticipant(participant.extension) ?: participant
        conference.participants.remove(stored)
        changed(conference)
    }

    fun setParticipantMuted(conferenceNumber: String?, extension: String?, muted: Boolean) {
        val conference = getConferenceByNumber(conferenceNumber) ?: return
        // When findParticipant gives null the elvis returns before changed, so an unknown
        // extension publishes nothing.
        conference.findParticipant(extension)?.setMuted(muted) ?: return
        changed(conference)
    }

    fun setParticipantTalking(conferenceNumber: String?, extension: String?, talking: Boolean) {
        val conference = getConferenceByNumber(conferenceNumber) ?: return
        conference.findParticipant(extension)?.setTalking(talking) ?: return
        changed(conference)
    }

    private fun changed(conference: Conference) {
        // A conference that is not in the dynamic list is treated as static.
        if (dynamicConferences.contains(conference)) {
            dynamicConferencesManager.updateDynamicConference(conference)
        } else {
            staticConferencesManager.updateCallModel(conference)
        }
        publish()
    }

    /**
     * Builds a new list on each call: static conferences first, then dynamic ones.
     */
    private fun all(): List<Conference> = staticConferences + dynamicConferences

    private fun publish() {
        val list = ArrayList(all())
        // Conferences without a number are left out of the map. On a duplicate number associateBy
        // keeps the last entry. Example: static 800 and dynamic 800 both exist, so the dynamic one
        // is stored under 800.
        conferenceState.state.value = list.filter { it.number != null }.associateBy { it.number }
        // postValue hands the list to the main thread later. If several posts happen before it
        // runs, only the last is delivered.
        conferencesLive.postValue(list)
    }
}
