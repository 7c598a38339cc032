package app.contactsutils

import android.content.ContentResolver
import android.content.Context
import app.contacts4.ContactInfo

/**
 * Reads phone contacts from the contacts provider.
 */
interface ContactsUtilsInterface {
    /**
     * The contacts with these ids, each with its phone numbers; ids that are not found are left out.
     * With normalizeNumbers the provider's normalized number (DATA4) is used instead of the typed one.
     */
    fun getContacts(
        context: Context,
        contactIds: List<Long>,
        normalizeNumbers: Boolean,
        contentResolver: ContentResolver
    ): List<ContactInfo>
}
