package app.call

import android.content.Context
import app.calls.CallbackDialogs
import com.zenvavan.glocomgo.pw.model.Conference

/**
 * Places the calls the dialer, the contacts and the recent calls ask for. CallUtilsImpl is the
 * implementation.
 */
interface CallUtils {

    /**
     * Calls the number over SIP (or through callback when the user always uses callback).
     *
     * @param forceLocal the number is a conference of this device (a dynamic conference)
     * @param isReady the app can place a call (it has a network)
     * @param isLoggedOn the profile flag the caller passes along with the call
     * @param conferenceMap the known conferences by number; a number found in it is dialled as a
     * conference
     */
    fun makeCall(
        context: Context,
        number: String,
        name: String,
        forceLocal: Boolean,
        isReady: Boolean,
        isLoggedOn: Boolean,
        conferenceMap: Map<String, Conference>? = null
    )

    /** Calls the number through callback: the server rings the user's own phone first. */
    fun makeCallWithCallback(
        context: Context,
        callbackDialogs: CallbackDialogs,
        number: String,
        name: String,
        isConference: Boolean
    )
}
