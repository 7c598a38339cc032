/*
 * Creates SendEmailViewModel for a ViewModelProvider, wiring in the email service from the given
 * provider. A requested class that is neither SendEmailViewModel nor one of its supertypes throws
 * IllegalArgumentException.
 */
package app.sendemail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.EmailServiceProvider

@Suppress("UNCHECKED_CAST")
class SendEmailViewModelFactory(
    private val container: EmailServiceProvider
): ViewModelProvider.Factory {
    override fun<T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SendEmailViewModel::class.java)) {
            return SendEmailViewModel(container.emailService) as T
        }

        throw IllegalArgumentException("ViewModel not found")
    }
}
