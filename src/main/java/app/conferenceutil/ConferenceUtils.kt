/*
 * Glue between the conference screens and the call layer. Joining opens OngoingCallActivity for
 * the conference number, callEntry also posting JoinConference on the EventBus. Starting a
 * conference goes through PickContactsActivity, whose result pickedNumbers flattens into one
 * number list for a StartConference event. canCall is a separate check that callEntry does not run
 * itself.
 */
package app.conferenceutil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.contacts.PhoneNumberItem
import app.contacts4.ContactInfo
import app.chat.Extension
import app.util.AppUtils
import com.snetconnect.mobile6.R
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import org.greenrobot.eventbus.EventBus
import org.pjsip.call.CallInfo

/**
 * What the conference list does with a conference: join it, check that it can be joined, pick
 * participants and start a new one.
 */
class ConferenceUtils {

    /** Joins the conference with this uid. */
    fun dialNumber(context: Context, conferenceUid: String) {
        // An unknown uid ends quietly without starting a call.
        val conference = App.getInstance().contactsStore.getConferenceById(conferenceUid) ?: return
        start(context, OngoingCallActivity.createMakeCallIntent(context, conference.number, conference.name, false, true))
    }

    /** Starts a conference with the participants picked in PickContactsActivity. */
    fun onCallIntent(data: Intent, eventBus: EventBus) {
        val numbers = pickedNumbers(data)
        // Nothing is posted when the picker returned no numbers.
        if (numbers.isEmpty()) return
        val startConference = PwEvents.StartConference()
        startConference.participantNumbers = numbers
        eventBus.post(startConference)
    }

    /** Joins the conference of the row. */
    fun callEntry(eventBus: EventBus, context: Context, conference: ConferenceModel) {
        eventBus.post(PwEvents.JoinConference(conference.number))
        start(context, OngoingCallActivity.createMakeCallIntent(context, conference.number, conference.name, false, true))
    }

    /** Opens the contact picker for the participants of a new conference. */
    fun startCallForResult(fragment: Fragment, requestCode: Int) {
        // The user's own extension is passed as excluded so it cannot be picked as a participant.
        val exclude = arrayListOf(App.getInstance().profile.extension)
        fragment.startActivityForResult(
            PickContactsActivity.newConferenceIntent(fragment.requireContext(), exclude, arrayListOf(), "", -1, false),
            requestCode
        )
    }

    /**
     * A conference can be joined unless this device is already in a call with it or the user is
     * already one of its participants; then the user is told so.
     */
    fun canCall(
        eventBus: EventBus,
        context: Context,
        conference: ConferenceModel,
        currentUserExtension: String,
        calls: List<CallInfo>?
    ): Boolean {
        // calls may be null, which counts as not in a call; e.g. a call whose remote info displays
        // as 800 matches a conference numbered 800.
        val inCall = calls?.any { AppUtils.toDisplayNumber(it.remoteInfo) == conference.number } == true
        if (inCall || conference.hasParticipant(App.getInstance().profile.userId, currentUserExtension)) {
            Toast.makeText(context, R.string.already_in_call, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun start(context: Context, intent: Intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        /** The numbers picked in PickContactsActivity: extensions, contacts, then typed numbers. */
        fun pickedNumbers(data: Intent): ArrayList<String> {
            // Absent extras are skipped, and numbers are not deduplicated, so a number picked both
            // as an extension and as a contact appears twice.
            val numbers = ArrayList<String>()
            data.getParcelableArrayListExtra<Extension>(PickContactsActivity.EXTRA_SELECTED_EXTENSIONS)
                ?.forEach { numbers.add(it.extension) }
            data.getParcelableArrayListExtra<ContactInfo>(PickContactsActivity.EXTRA_SELECTED_CONTACTS)
                ?.forEach { numbers.add(it.number) }
            data.getParcelableArrayListExtra<PhoneNumberItem>(PickContactsActivity.EXTRA_SELECTED_NUMBERS)
                ?.forEach { numbers.add(it.formattedNumber) }
            return numbers
        }
    }
}
