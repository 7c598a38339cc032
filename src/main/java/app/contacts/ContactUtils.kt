/*
 * Reads the phone rows of a set of contact ids from the Android contacts provider and folds them
 * into ContactInfo objects, one per contact, each holding all of its numbers with their type
 * labels.
 */
package app.contacts

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import app.contacts4.ContactInfo
import app.contactsutils.ContactsUtilsInterface
import app.settings.PhoneNumber

/**
 * The contacts provider behind the favorites: one query over the phone numbers of the given
 * contacts, grouped into one ContactInfo per contact (its first number is the one shown).
 */
class ContactUtils : ContactsUtilsInterface {

    override fun getContacts(
        context: Context,
        contactIds: List<Long>,
        normalizeNumbers: Boolean,
        contentResolver: ContentResolver
    ): List<ContactInfo> {
        if (contactIds.isEmpty()) return emptyList()
        val numberColumn = if (normalizeNumbers) ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            else ContactsContract.CommonDataKinds.Phone.NUMBER
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            numberColumn,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        )
        // One ? per id, e.g. ids [5, 9] give CONTACT_ID IN (?,?) with args ["5", "9"].
        val placeholders = contactIds.joinToString(",") { "?" }
        val selection = "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} IN ($placeholders)"
        val args = contactIds.map { it.toString() }.toTypedArray()
        val result = LinkedHashMap<Long, ContactInfo>()
        val cursor = try {
            contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, args, null)
        } catch (e: SecurityException) {
            // Without READ_CONTACTS the query throws SecurityException; that and a null cursor
            // both give an empty list.
            null
        } ?: return emptyList()
        cursor.use { c ->
            while (c.moveToNext()) {
                // Column indices follow the projection: 0 id, 1 name, 2 number, 3 type, 4 label, 5
                // photo.
                val id = c.getLong(0)
                val number = c.getString(2) ?: continue
                val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.resources, c.getInt(3), c.getString(4)).toString()
                // The first row of a contact supplies its name, photo and shown number, and every
                // row, the first included, is then added to its number list. LinkedHashMap keeps
                // contacts in the order the provider returns them.
                val contact = result.getOrPut(id) {
                    ContactInfo(id, c.getString(5), c.getString(1), number, label)
                }
                contact.addPhoneNumber(PhoneNumber(number, label))
            }
        }
        return result.values.toList()
    }
}
