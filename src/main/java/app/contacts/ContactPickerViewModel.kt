/*
 * Keeps five separate selection lists for a contact picker: phone numbers, extensions, contact
 * infos, extension phone numbers and named base contacts. Each list is held in LiveData that
 * starts empty. Add and remove methods copy the current list, change the copy and set it back, so
 * observers are notified and never see a list change in place. Because these methods set value
 * directly, every mutating call must run on the main thread. The getters return the
 * MutableLiveData itself, so callers can also replace a list.
 */
package app.contacts

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chat.Extension
import app.contacts4.ContactInfo
import com.zenvavan.glocomgo.pw.model.Profile

class ContactPickerViewModel(
    profile: Profile
) : ViewModel() {

    private val pickerPhoneNumbers = MutableLiveData<List<PhoneNumberItem>>(emptyList())
    private val extensions = MutableLiveData<List<Extension>>(emptyList())
    private val contactInfos = MutableLiveData<List<ContactInfo>>(emptyList())
    private val extensionPhoneNumbers = MutableLiveData<List<ExtensionPhoneNumber>>(emptyList())
    private val baseContacts = MutableLiveData<List<NamedItem>>(emptyList())

    fun addContactInfo(contactInfo: ContactInfo) {
        // The list is copied, so observers holding the old list never see it change. Duplicates
        // are kept.
        val list = contactInfos.value?.toMutableList()?.apply { add(contactInfo) }
        // Setting value needs the main thread and makes the list readable at once.
        contactInfos.value = list
    }

    fun addExtension(extension: Extension) {
        val list = extensions.value?.toMutableList()?.apply { add(extension) }
        extensions.value = list
    }

    fun addBaseContact(baseContact: NamedItem) {
        val list = baseContacts.value?.toMutableList()?.apply { add(baseContact) }
        baseContacts.value = list
    }

    fun addPickerPhoneNumber(pickerPhoneNumber: PhoneNumberItem) {
        val list = pickerPhoneNumbers.value?.toMutableList()?.apply { add(pickerPhoneNumber) }
        pickerPhoneNumbers.value = list
    }

    fun addExtensionPhoneNumber(extensionPhoneNumber: ExtensionPhoneNumber) {
        val list = extensionPhoneNumbers.value?.toMutableList()?.apply {
            add(extensionPhoneNumber)
        }
        extensionPhoneNumbers.value = list
    }

    /**
     * This returns null only if the LiveData value is null, which no method here sets. Otherwise
     * it is true when at least one extension is picked.
     */
    fun hasExtensions(): Boolean? {
        return extensions.value?.isNotEmpty()
    }

    /**
     * Matches by equals.
     */
    fun containsContactInfo(contactInfo: ContactInfo): Boolean? {
        return contactInfos.value?.contains(contactInfo)
    }

    fun containsExtension(extension: Extension): Boolean? {
        return extensions.value?.contains(extension)
    }

    /**
     * Matching uses ExtensionPhoneNumber.equals, which compares all four of its fields.
     */
    fun containsExtensionPhoneNumber(extensionPhoneNumbers: ExtensionPhoneNumber): Boolean? {
        return this.extensionPhoneNumbers.value?.contains(extensionPhoneNumbers)
    }

    fun removeContactInfo(contactInfo: ContactInfo) {
        // remove drops only the first equal element, so a value added twice is still listed once
        // after one removal. Removing an absent value leaves the list unchanged but still notifies
        // observers.
        val list = contactInfos.value?.toMutableList()?.apply { remove(contactInfo) }
        contactInfos.value = list
    }

    fun removeExtension(extension: Extension) {
        val list = extensions.value?.toMutableList()?.apply { remove(extension) }
        extensions.value = list
    }

    fun removeBaseContact(baseContact: NamedItem) {
        val list = baseContacts.value?.toMutableList()?.apply { remove(baseContact) }
        baseContacts.value = list
    }

    fun removePickerPhoneNumber(pickerPhoneNumber: PhoneNumberItem) {
        val list = pickerPhoneNumbers.value?.toMutableList()?.apply {
            remove(pickerPhoneNumber)
        }
        pickerPhoneNumbers.value = list
    }

    fun removeExtensionPhoneNumber(extensionPhoneNumber: ExtensionPhoneNumber) {
        val list = extensionPhoneNumbers.value?.toMutableList()?.apply {
            remove(extensionPhoneNumber)
        }
        extensionPhoneNumbers.value = list
    }

    /**
     * Every list is reset in a separate set, so an observer of one list may run before the later
     * lists are cleared.
     */
    fun clearAll() {
        pickerPhoneNumbers.value = emptyList()
        extensions.value = emptyList()
        contactInfos.value = emptyList()
        extensionPhoneNumbers.value = emptyList()
        baseContacts.value = emptyList()
    }

    fun getContactInfoList() = contactInfos

    fun getExtensionList() = extensions

    fun getBaseContactList() = baseContacts

    fun getPickerPhoneNumberList() = pickerPhoneNumbers

    fun getExtensionPhoneNumberList() = extensionPhoneNumbers

    companion object
}
