/*
 * Converts phone book query results into the SolsaBex contact model, and converts that model into
 * ContactInfo objects for the Android UI. fetchSolsaBexContacts calls the query API on the IO
 * dispatcher. It turns every global and then every personal ContactEntry into a
 * SolsaBexContactWithNumbers through toContact and toPhoneNumber. Each converted contact holds a
 * PHANTOM number first, and the ContactInfo converters leave PHANTOM numbers out of the phone
 * list. The companion exposes two of the extension converters as static calls.
 */
package app.contacts2

import android.content.Context
import app.api.SolsaBexApi
import app.contacts4.ContactInfo
import app.phonebook.SolsaBex
import app.phonebook.ContactEntry
import app.phonebook.PhoneEntry
import app.settings.PhoneNumber
import solsabex.SolsaBexContact
import solsabex.SolsaBexContact.ContactType
import solsabex.SolsaBexContactForDialerSearch
import solsabex.SolsaBexContactNumber
import solsabex.SolsaBexContactWithNumber
import solsabex.SolsaBexContactWithNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

fun PhoneEntry.toPhoneNumber(contactId: Long): SolsaBexContactNumber? {
    // Only the four listed type strings map. Any other, e.g. "pager", makes this return null, and
    // toContact then drops that phone.
    val numberType = when (type) {
        "mobile" -> SolsaBexContactNumber.NumberType.MOBILE
        "fax" -> SolsaBexContactNumber.NumberType.FAX
        "home" -> SolsaBexContactNumber.NumberType.HOME
        "work" -> SolsaBexContactNumber.NumberType.WORK
        else -> null
    } ?: return null
    return SolsaBexContactNumber(contactId, numberType, number)
}

fun ContactEntry.toContact(contactType: ContactType): SolsaBexContactWithNumbers {
    // A middle name is used only when it is non-null, non-empty and not blank. "Ann", "Lee",
    // "Park" gives "Ann Lee Park", while a middle name of "  " gives "Ann Park".
    val name = if (!middleName.isNullOrEmpty() && !middleName.isBlank()) {
        "$firstName $middleName $lastName"
    } else {
        "$firstName $lastName"
    }
    val contact = SolsaBexContact(contactId.toLong(), contactType, name, email, company)
    val numbers = mutableListOf<SolsaBexContactNumber>()
    // This PHANTOM entry with empty number text is added before any real number, so numbers is
    // never empty, even when no phone maps.
    numbers.add(
        SolsaBexContactNumber(
            contact.contactId,
            SolsaBexContactNumber.NumberType.PHANTOM,
            ""
        )
    )
    phones.forEach {
        val number = it.toPhoneNumber(contact.contactId) ?: return@forEach
        numbers.add(number)
    }
    return SolsaBexContactWithNumbers(contact, numbers)
}

/**
 * The phone book mapping in one class: an instance is handed to the contact sync workers, and the
 * companion holds the calls made through the class name.
 */
class ContactMapper {
companion object {
@Throws(IOException::class)
@JvmStatic
suspend fun fetchSolsaBexContacts(
    solsaBexApi: SolsaBexApi,
    queryText: String,
    country: String?,
    offset: Long
): List<SolsaBexContactWithNumbers>? = withContext(Dispatchers.IO) {
    // Offset 0 is sent as an empty start value. Any other offset is sent as its decimal text, e.g.
    // 40 becomes "40".
    val start = if (offset == 0L) "" else offset.toString()
    val result: SolsaBex? = try {
        // the third query parameter keeps its default value
        solsaBexApi.query(queryText, country, start = start)
    } catch (e: IOException) {
        throw IOException()
    } catch (e: Exception) {
        null
    }
    if (result != null) {
        val list = mutableListOf<SolsaBexContactWithNumbers>()
        // Global contacts are added before personal ones, and each is tagged with its ContactType.
        result.globalContacts.asSequence().forEach { g ->
            list.add(g.toContact(ContactType.GLOBAL))
        }
        result.personalContacts.asSequence().forEach { p ->
            list.add(p.toContact(ContactType.PERSONAL))
        }
        return@withContext list
    } else {
        return@withContext null
    }

}

@JvmStatic
fun toAndroidContact(contact: SolsaBexContactForDialerSearch, context: Context): ContactInfo =
    contact.toAndroidContact(context)

@JvmStatic
fun toAndroidContactDetail(contact: SolsaBexContactWithNumber, context: Context): ContactInfo =
    contact.toAndroidContactDetail(context)
}
}

fun SolsaBexContactForDialerSearch.toAndroidContact(context: Context): ContactInfo {
    val contact = ContactInfo()
    contact.contactId = contactId
    contact.name = fullName
    contact.number = number
    contact.numberType = contactType.name
    contact.addEmail(email)
    contact.addPhoneNumber(PhoneNumber(number, numberLabel.getLabel(context)))
    return contact
}

fun SolsaBexContactWithNumber.toAndroidContactDetail(context: Context): ContactInfo {
    val contactInfo = ContactInfo()
    contactInfo.contactId = contact.contactId
    contactInfo.name = contact.fullName
    contactInfo.avatarUri = null
    contactInfo.numberType = contact.contactType.name
    contactInfo.number = contactNumber.number
    contact.email?.let {
        contactInfo.addEmail(contact.email)
    }
    // A PHANTOM number is not added to the phone list, though contactInfo.number is still set from
    // it above.
    if (contactNumber.numberType != SolsaBexContactNumber.NumberType.PHANTOM) {
        contactInfo.addPhoneNumber(
            PhoneNumber(
                contactNumber.number, contactNumber.numberType.getLabel(context)
            )
        )
    }
    return contactInfo
}

fun SolsaBexContactWithNumbers.toAndroidContactWithNumber(context: Context, number: String?): ContactInfo {
    val contactInfo = ContactInfo()
    contactInfo.contactId = contact.contactId
    contactInfo.name = contact.fullName
    contactInfo.avatarUri = null
    contactInfo.numberType = contact.contactType.name
    contactInfo.number = number
    contact.email?.let {
        contactInfo.addEmail(contact.email)
    }
    // Numbers keep their order and PHANTOM ones are skipped. contactInfo.number comes from the
    // parameter, not from this list.
    numbers?.map { contactNumber ->
        if (contactNumber.numberType != SolsaBexContactNumber.NumberType.PHANTOM) {
            contactInfo.addPhoneNumber(
                PhoneNumber(
                    contactNumber.number, contactNumber.numberType.getLabel(context)
                )
            )
        }
    }
    return contactInfo
}
