/*
 * Holds the id-to-address map that the bottom sheet fills and forwards send requests to the
 * repository.
 */
package app.sendemail

import android.content.Context
import androidx.lifecycle.ViewModel

class SendEmailViewModel(
    private val repository: SendEmailRepository
) : ViewModel() {
    val emailsById: MutableMap<Int, String> = mutableMapOf()
    fun sendEmail(emailAddress: String, context:Context){
        repository.sendEmail(emailAddress, context)
    }
}
