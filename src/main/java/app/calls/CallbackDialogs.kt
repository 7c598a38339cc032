/*
 * Picks and builds the callback dialog for an outgoing call. createCallbackDialog reads the
 * callback number from the app profile and passes control to one of two private builders. One
 * builder asks the user to confirm a call through callback, and the other sends them to set a
 * callback number first. Both return an AlertDialog.Builder that is not yet shown, so the caller
 * must create and show it.
 */
package app.calls

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity
import com.snetconnect.mobile6.R

object CallbackDialogs {
    private fun buildCallbackDialog(
        context: Context,
        callbackNumber: String,
        calleeNumber: String,
        calleeName: String
    ): AlertDialog.Builder {
        return AlertDialog.Builder(context, R.style.AlertDialog).setTitle(R.string.callback)
            .setMessage(context.getString(R.string.use_callback_to_make_call, callbackNumber))
            .setPositiveButton(
                R.string.confirm
            ) { dialog: DialogInterface?, which: Int ->
                val ongoingCallIntent: Intent = OngoingCallActivity.createMakeCallIntent(
                    context, calleeNumber, calleeName, true, false
                )
                context.startActivity(ongoingCallIntent)
            }.setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
    }

    private fun buildSetupCallbackDialog(context: Context): AlertDialog.Builder {
        return AlertDialog.Builder(context, R.style.AlertDialog).setTitle(R.string.callback)
            .setMessage(R.string.setup_callback_first)
            .setPositiveButton(R.string.set_callback) { dialog: DialogInterface?, which: Int ->
                context.startActivity(
                    Intent(
                        context, CountryAndPhoneActivity::class.java
                    )
                )
            }.setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
    }

    fun createCallbackDialog(
        context: Context, calleeNumber: String, calleeName: String
    ): AlertDialog.Builder {
        // An empty profile number selects the setup dialog. Any other value, even a single space
        // (length 1), selects the call dialog.
        val callbackNumber: String = App.getInstance().profile.phoneNumber
        return if (callbackNumber.length > 0) {
            buildCallbackDialog(context, callbackNumber, calleeNumber, calleeName)
        } else {
            buildSetupCallbackDialog(context)
        }
    }
}
