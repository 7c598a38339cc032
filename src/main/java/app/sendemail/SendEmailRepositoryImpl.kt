/*
 * Passes each send request straight through to SendEmailUtils with the same address and context.
 */
package app.sendemail

import android.content.Context
import app.mail.SendEmailUtils

class SendEmailRepositoryImpl(
    private val sendEmailUtils: SendEmailUtils
) : SendEmailRepository {
    override fun sendEmail(emailAddress: String, context: Context) {
        sendEmailUtils.sendEmail(emailAddress, context)
    }
}
