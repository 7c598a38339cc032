/*
 * Turns the contact picker's result Intent into one PwEvents event. pickedNumbers collects the
 * numbers, and an EXTRA_CONFERENCE_NUMBER set by the conferences screen decides between adding
 * them to a running call and starting a new conference.
 */
package app.conferenceutil

import android.content.Intent
import androidx.fragment.app.Fragment
import app.call.CallsManager
import app.call.ConferencesManager
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import org.greenrobot.eventbus.EventBus

/**
 * Starts a conference with picked participants, or adds them into the running call of the
 * conference the picker was opened for.
 */
class CreateConference {

    /** Opens the contact picker for a new conference. */
    fun startCallFromFragment(fragment: Fragment, requestCode: Int, showOnlyExtensions: Boolean) {
        val exclude = arrayListOf(App.getInstance().profile.extension)
        fragment.startActivityForResult(
            PickContactsActivity.newConferenceIntent(fragment.requireContext(), exclude, arrayListOf(), "", -1, showOnlyExtensions),
            requestCode
        )
    }

    /**
     * Takes the picker's result: with a conference number whose call is known the numbers are
     * added into that call, otherwise a conference is started with them (the user's own number
     * left out).
     */
    fun start(
        data: Intent,
        conferencesManager: ConferencesManager,
        callsManager: CallsManager,
        profile: Profile,
        eventBus: EventBus
    ) {
        val numbers = ConferenceUtils.pickedNumbers(data)
        // ArrayList.remove drops only the first copy of the user's extension; e.g. picked [101,
        // 102] with own extension 101 leaves [102].
        numbers.remove(profile.extension)
        if (numbers.isEmpty()) return
        val conferenceNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER")
        // A conference number with no entry in callIds yields null and falls through to starting a
        // conference.
        val callUid = if (conferenceNumber.isNullOrEmpty()) null else callsManager.callIds[conferenceNumber]
        if (callUid != null) {
            val addToCall = PwEvents.AddToCall(callUid)
            addToCall.participantNumbers = numbers
            eventBus.post(addToCall)
        } else {
            val startConference = PwEvents.StartConference()
            startConference.participantNumbers = numbers
            // The number is attached only when ConferencesManager knows that conference: with no
            // running call, a known 800 starts conference 800 with the numbers, while an unknown
            // 800 starts one without a conference number.
            if (!conferenceNumber.isNullOrEmpty() && conferencesManager.getConferenceByNumber(conferenceNumber) != null) {
                startConference.conferenceNumber = conferenceNumber
            }
            eventBus.post(startConference)
        }
    }
}
