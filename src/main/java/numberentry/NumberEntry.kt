package numberentry

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.chatinfo.EditTextDialogFragment

/**
 * Starts an SMS to a number the user types or picks. SmsNumberEntry is the implementation.
 */
interface NumberEntry {

    /** What receives a number the user corrected in the invalid-number dialog. */
    fun createChangeListener(context: Context): EditTextDialogFragment.Callback

    /** Checks a number typed in the invalid-number dialog. */
    fun createValidateListener(context: Context): EditTextDialogFragment.Validator

    /** Opens the SMS screen for a valid number, or lets the user correct an invalid one. */
    fun sendSms(
        number: String, context: Context,
        fragmentManager: FragmentManager,
        onValueChangedListener: EditTextDialogFragment.Callback,
        onValueValidateListener: EditTextDialogFragment.Validator
    )

    /** Opens the contact picker; the result comes back to the fragment under requestCode. */
    fun pickContacts(fragment: Fragment, requestCode: Int)

    /** Sends to the one contact, number or extension number picked. */
    fun onContactsPicked(
        context: Context,
        fragmentManager: FragmentManager,
        data: Intent,
        onValueChangedListener: EditTextDialogFragment.Callback,
        onValueValidateListener: EditTextDialogFragment.Validator
    )
}
