/*
 * Declares the one action the send-e-mail sheet calls, with the context it needs.
 */
package app.sendemail

import android.content.Context

/**
 * What the send-e-mail sheet needs: writing an e-mail to the address picked.
 */
interface SendEmailRepository {
    fun sendEmail(emailAddress: String, context: Context)
}
