/*
 * Builds the intent that opens a new-contact editor prefilled with a number. After the editor
 * returns, it looks up the resulting contact and saves its name, avatar and number through the
 * recents view model on an IO coroutine.
 */
package app.contacts3

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object InsertContactUtil {

    fun createInsertIntent(number: String): Intent {
        val data = Intent (Intent.ACTION_INSERT).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.PHONE, number)
            putExtra("finishActivityOnSaveCompleted", true)
        }

        return data
    }

    /**
     * Returns the launched Job at once; a null context or intent ends it without saving anything.
     */
    fun Context?.processAndUpdateReceivedData(data: Intent?, viewModel: RecentViewModel) = GlobalScope.launch(Dispatchers.IO) {
        if (this@processAndUpdateReceivedData == null) return@launch
        if (data == null) return@launch
        val contact = ContactLookup().findContact(this@processAndUpdateReceivedData, data.data!!)
        contact?.let {
            viewModel.saveInBackground(contact.name, contact.avatarUri, contact.number)
        }
    }
}
