/*
 * Resolves a contact URI to a ContactInfo by reading the phone data table through the content
 * resolver, matching on the lookup key taken from the URI. A preference picks the normalized or
 * the raw number column, and so shapes the projection. The chosen number is stripped to digits and
 * plus signs before it is returned.
 */
package app.contacts3

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.contacts4.ContactInfo
import app.util.PermissionUtils
import com.zenvavan.glocomgo.App

class ContactLookup {

    /**
     * Matches every run of characters other than digits and '+', so "(12) 34-5" becomes "12345".
     */
    private val regex = Regex("[^0-9+]+")

    private val projection: Array<String> get() = arrayOf(
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        numberColumn,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
    )

    private val selection: String get() =
        "${ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY} = ?"

    private fun selectionArgs(lookupKey: String): Array<String> {
        return arrayOf(lookupKey)
    }

    private fun normalizeNumber(number: String): String = regex.replace(number, "")

    /**
     * Read from preferences on each access, so the projection and the column lookup in findContact
     * each pick it up anew.
     */
    private val numberColumn: String
        get() = if (App.getInstance().prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false)) {
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        } else {
            ContactsContract.CommonDataKinds.Phone.NUMBER
        }

    @SuppressLint("Range")
    suspend fun findContact(context: Context, contactUri: Uri): ContactInfo? {
        // Without READ_CONTACTS granted, the lookup returns null instead of querying.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) return null

        var result: ContactInfo? = null

        // The third path segment is taken as the lookup key, as in contacts/lookup/<key>/<id>;
        // URIs with fewer segments give null.
        if (contactUri.pathSegments.size > 2) {
            val contactKey = contactUri.pathSegments[2]
            val contactsCursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                selection, selectionArgs(contactKey), null
            )
            contactsCursor?.let {
                // Only the first matching row is used, and one without a number gives null.
                if (it.moveToFirst()) {
                    val contactId = it.getLong(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                    val contactName = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val contactNumber = normalizeNumber(it.getString(it.getColumnIndex(
                        numberColumn)) ?: "")
                    val contactType = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                    val avatarUri = it.getString(it.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                    ))

                    // A number that is empty after stripping, including a null column read as "",
                    // leaves the result null.
                    if (contactNumber.isNotEmpty()) result = ContactInfo(contactId, avatarUri, contactName, contactNumber, contactType)
                }
                // Closed only when the query returned a cursor; a null cursor leaves the result
                // null.
                it.close()
            }
        }
        return result
    }
}
