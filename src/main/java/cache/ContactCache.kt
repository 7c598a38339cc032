/*
 * Opens the contact details screen for a phone book contact through
 * ExtensionInfoActivity.createContactIntent, after picking the number to show.
 */
package cache

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.contacts2.toAndroidContactWithNumber
import app.extensioninfo.ExtensionInfoScreen
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity
import solsabex.SolsaBexContactNumber
import solsabex.SolsaBexContactWithNumbers

/**
 * Shows a phone book contact on the contact details screen: the contact is mapped to a ContactInfo
 * with all its numbers, the first real number being the one shown.
 */
class ContactCache : ExtensionInfoScreen {
    override fun show(context: Context, contact: SolsaBexContactWithNumbers) {
        // PHANTOM numbers are skipped; a null number list, or one with only PHANTOM entries,
        // passes null as the number.
        val firstNumber = contact.numbers
            ?.firstOrNull { it.numberType != SolsaBexContactNumber.NumberType.PHANTOM }
            ?.number
        val contactInfo = contact.toAndroidContactWithNumber(context, firstNumber)
        val intent = ExtensionInfoActivity.createContactIntent(context, contactInfo, false)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
