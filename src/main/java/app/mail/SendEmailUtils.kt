/*
 * Declares one call that takes the recipient address and a Context.
 */
package app.mail

import android.content.Context

/**
 * Opens the user's e-mail app on a message to one address. EmailIntentSender is the
 * implementation.
 */
interface SendEmailUtils {
    fun sendEmail(emailAddress: String, context: Context)
}
