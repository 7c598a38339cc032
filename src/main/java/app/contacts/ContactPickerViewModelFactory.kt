/*
 * Lets a ViewModelProvider build ContactPickerViewModel with the given Profile; a request for any
 * class that the view model cannot be assigned to throws IllegalArgumentException.
 */
package app.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.pw.model.Profile

class ContactPickerViewModelFactory(
    private val profile: Profile
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            if (isAssignableFrom(ContactPickerViewModel::class.java)) {
                ContactPickerViewModel(profile)
            } else {
                throw IllegalArgumentException("ViewModel not found")
            }
        } as T
}
