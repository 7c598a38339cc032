/*
 * Turns a call request into an OngoingCallActivity intent or into the callback dialog. makeCall
 * checks the number and network readiness, then works out whether the number is a conference and
 * whether the callback preference applies, and starts the activity. makeCallWithCallback starts a
 * conference call directly and hands any other number to CallbackDialogs.
 */
package app.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.calls.CallbackDialogs
import app.util.Logger
import com.snetconnect.mobile6.R
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity

class CallUtilsImpl : CallUtils {

    override fun makeCall(
        context: Context,
        number: String,
        name: String,
        forceLocal: Boolean,
        isReady: Boolean,
        isLoggedOn: Boolean,
        conferenceMap: Map<String, Conference>?
    ) {
        // An empty number does nothing at all, and no message is shown.
        if (number.isEmpty()) return
        Logger.debug(TAG, "makeCall number=$number forceLocal=$forceLocal isReady=$isReady")
        if (!isReady) {
            Toast.makeText(context, R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show()
            return
        }
        // With a null conferenceMap the ?. call yields null, and null == true is false, so only
        // forceLocal can mark the number as a conference.
        val isConference = forceLocal || conferenceMap?.containsKey(number) == true
        // As the deep links do: with "use callback always" on, an ordinary number goes through
        // callback. A conference is always joined over SIP.
        val viaCallback = !isConference && App.getInstance().prefs.getBoolean("useCallbackAlways", false)
        start(context, OngoingCallActivity.createMakeCallIntent(context, number, name, viaCallback, isConference))
    }

    override fun makeCallWithCallback(
        context: Context,
        callbackDialogs: CallbackDialogs,
        number: String,
        name: String,
        isConference: Boolean
    ) {
        if (number.isEmpty()) return
        Logger.debug(TAG, "makeCallWithCallback number=$number isConference=$isConference")
        if (isConference) {
            // A conference skips the dialog. It starts the call screen with true in the two
            // positions where makeCall passes viaCallback and isConference.
            start(context, OngoingCallActivity.createMakeCallIntent(context, number, name, true, true))
        } else {
            callbackDialogs.createCallbackDialog(context, number, name).show()
        }
    }

    private fun start(context: Context, intent: Intent) {
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or Android refuses it.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "CallUtils"
    }
}
