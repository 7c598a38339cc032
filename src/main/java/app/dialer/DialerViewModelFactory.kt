/*
 * Builds PhoneDialerViewModel from the interactor of the given AppComponents2, and throws
 * IllegalArgumentException for any other requested class.
 */
package app.dialer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.AppComponents2
import com.zenvavan.glocomgo.ui.phone.dialer.PhoneDialerViewModel

class DialerViewModelFactory(private val phoneDialerContainer: AppComponents2) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for supertypes of PhoneDialerViewModel.
        return if (modelClass.isAssignableFrom(PhoneDialerViewModel::class.java))
            PhoneDialerViewModel(phoneDialerContainer.interactor) as T
        else throw IllegalArgumentException("ViewModel not found")
    }
}
