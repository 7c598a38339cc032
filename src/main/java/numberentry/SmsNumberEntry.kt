package numberentry

import android.content.Context
import android.content.Intent
import android.text.InputType

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import app.chat.PhoneNumber
import app.chatinfo.EditTextDialogFragment
import app.contacts.ExtensionPhoneNumber
import app.contacts.PhoneNumberItem
import app.contacts4.ContactInfo
import app.util.PhoneNumberUtils2

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.zenvavan.glocomgo.ui.sms.SmsActivity
import com.snetconnect.mobile6.R

/**
 * Starts an SMS from a typed or picked number. sendSms normalises the number and checks it against
 * the PBX country prefix from the app profile. A valid number opens the SMS screen in E.164 form,
 * and an invalid one opens an editable dialog. The dialog's submit action and empty-input check
 * come from the two nested listeners returned by the create methods. pickContacts opens the
 * contact picker, and onContactsPicked passes a single picked entry back into sendSms.
 */
class SmsNumberEntry : NumberEntry {

    /**
     * Opens a dialog prefilled with the rejected number, with cancel and continue buttons and the
     * formatted prefix shown in its description. The passed listeners decide what submit and
     * validation do.
     */
    private fun showInvalidNumberDialog(
        context: Context,
        fragmentManager: FragmentManager,
        number: String,
        onValueChangedListener: EditTextDialogFragment.Callback,
        onValueValidateListener: EditTextDialogFragment.Validator
    ) {
        val prefix =
            PhoneNumberUtils2.formatCountryPrefix(App.getInstance().profile.pbxCountryPrefix)
        val dialog = EditTextDialogFragment.newInstanceWithCallbacks(
            context.getString(R.string.sms_number_invalid),
            context.getString(R.string.sms_number_invalid_option_description, prefix),
            number,
            true,
            context.getString(R.string.cancel),
            context.getString(R.string.continue_option),
            onValueChangedListener,
            onValueValidateListener
        )
        // The phone input type keeps the edit field to phone-style input.
        dialog.setInputType(InputType.TYPE_CLASS_PHONE)
        dialog.show(fragmentManager, "fragment_edit_number")
    }

    override fun createChangeListener(context: Context): EditTextDialogFragment.Callback = SmsOnChangeListener(context)

    override fun createValidateListener(context: Context): EditTextDialogFragment.Validator = EmptyNumberValidator(context)

    override fun sendSms(
        number: String, context: Context,
        fragmentManager: FragmentManager,
        onValueChangedListener: EditTextDialogFragment.Callback,
        onValueValidateListener: EditTextDialogFragment.Validator
    ) {
        val prefix = PhoneNumberUtils2.formatCountryPrefix(App.getInstance().profile.pbxCountryPrefix)
        val normalizedNumber = PhoneNumber.normalizeNumber(number)

        // An invalid number is never sent directly; the user gets a chance to edit it in the
        // dialog.
        if (!PhoneNumberUtils2.isValidNumber(normalizedNumber, prefix)) {
            showInvalidNumberDialog(
                context,
                fragmentManager,
                normalizedNumber,
                onValueChangedListener,
                onValueValidateListener
            )
        } else {
            // The normalised number is combined with the country prefix to give the E.164 form
            // passed to the SMS screen.
            val formatNumberWithCountryCodePrefix =
                PhoneNumberUtils2.formatNumberE164(normalizedNumber, prefix)
            SmsActivity.LAUNCHER.start(
                context,
                PhoneNumber(formatNumberWithCountryCodePrefix))
        }
    }

    override fun pickContacts(fragment: Fragment, requestCode: Int) {
        // Starts the picker with an empty string list and delivers the result to the fragment
        // under requestCode.
        fragment.startActivityForResult(
            PickContactsActivity.newContactsIntent(
                fragment.requireContext(),
                arrayListOf<String>()
            ),
            requestCode
        )
    }

    override fun onContactsPicked(
        context: Context,
        fragmentManager: FragmentManager,
        data: Intent,
        onValueChangedListener: EditTextDialogFragment.Callback,
        onValueValidateListener: EditTextDialogFragment.Validator
    ) {
        // Each of the three extras may be missing, which leaves its list null.
        val contacts = data.getParcelableArrayListExtra<ContactInfo>("EXTRA_SELECTED_CONTACTS")
        val numbers = data.getParcelableArrayListExtra<PhoneNumberItem>("EXTRA_SELECTED_NUMBERS")
        val extensionNumbers = data.getParcelableArrayListExtra<ExtensionPhoneNumber>("EXTRA_SELECTED_EXTENSION_NUMBERS")

        // Only a list holding exactly one item triggers sending, and the lists are checked in the
        // order contacts, numbers, extension numbers. For example, with no contacts, two numbers
        // and one extension number, the extension number is sent. If no list has exactly one item,
        // nothing happens.
        when {
            contacts?.size == 1 -> sendSms(
                PhoneNumber.normalizeNumber(contacts[0].number),
                context,
                fragmentManager,
                onValueChangedListener,
                onValueValidateListener
            )
            numbers?.size == 1 -> sendSms(
                PhoneNumber.normalizeNumber(numbers[0].formattedNumber),
                context,
                fragmentManager,
                onValueChangedListener,
                onValueValidateListener
            )
            extensionNumbers?.size == 1 -> sendSms(
                PhoneNumber.normalizeNumber(extensionNumbers[0].number!!),
                context,
                fragmentManager,
                onValueChangedListener,
                onValueValidateListener
            )
        }
    }

    /**
     * A dialog callback that opens the SMS screen with the normalised input. It runs no prefix
     * check or E.164 formatting and ignores null or empty input.
     */
    class SmsOnChangeListener(private val context: Context) : EditTextDialogFragment.Callback {
        override fun submit(s: String?) {
            if (s != null && s.isNotEmpty())
                SmsActivity.LAUNCHER.start(context, PhoneNumber(PhoneNumber.normalizeNumber(s)))
        }
    }

    class EmptyNumberValidator(private val context:Context): EditTextDialogFragment.Validator{
        /**
         * Returns an error message for null or empty input; a null result means the input is
         * accepted.
         */
        override fun validate(s: String?) = if (s == null || s.isEmpty())
            context.getString(R.string.sms_validate_empty_number)
        else
            null
    }

}
