/*
 * Implements ContactCallHandler by passing each action to an injected collaborator. Showing
 * contact info goes to ExtensionInfoScreen, and both call paths go to CallUtils. The callback path
 * hands over the CallbackDialogs object. The direct path hands over the videoAllowed and callFlag
 * values fixed at construction.
 */
package app.contacts2

import android.content.Context
import app.call.CallUtils
import app.calls.CallbackDialogs
import app.extensioninfo.ExtensionInfoScreen
import solsabex.SolsaBexContactWithNumbers

class DefaultContactCallHandler(
    private val createExtensionInfoScreenInterface: ExtensionInfoScreen,
    private val makeCallUtils: CallUtils,
    private val callBackUtil: CallbackDialogs,
    private val videoAllowed: Boolean,
    private val callFlag: Boolean
) : ContactCallHandler {

    override fun showContactInfo(context: Context, contact: SolsaBexContactWithNumbers) {
        createExtensionInfoScreenInterface.show(context, contact)
    }

    override fun callWithCallback(context: Context, number: String, name: String) {
        makeCallUtils.makeCallWithCallback(
            context,
            callBackUtil,
            number,
            name,
            false
        )
    }

    override fun callDirectly(context: Context, number: String, name: String) {
        makeCallUtils.makeCall(
            context,
            number,
            name,
            false,
            videoAllowed,
            callFlag,
            null
        )
    }

}
