/*
 * Opens a chooser of apps that can handle a mailto address through ACTION_SENDTO; if starting it
 * throws, a short toast is shown instead.
 */
package app.mail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.snetconnect.mobile6.R

class EmailIntentSender : SendEmailUtils {
    override fun sendEmail(emailAddress: String, context: Context) {
        // Uri.fromParts puts the address into the scheme-specific part of the mailto URI, encoding
        // it as needed.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)))
        } catch (e: Exception) {
            Toast.makeText(context, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show()
        }
    }
}
