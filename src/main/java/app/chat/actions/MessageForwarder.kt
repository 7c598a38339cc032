/*
 * Forwards a chat message by starting ShareActivity with an ACTION_SEND Intent. The Intent always
 * carries the message uid and a forwarding flag, plus only those optional extras that have values.
 * A "forwarding" toast is then shown.
 */
package app.chat.actions

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zenvavan.glocomgo.ui.share.ShareActivity
import com.snetconnect.mobile6.R

class MessageForwarder : ForwardUtils {
    override fun forward(
        context: Context,
        messageUid: String?,
        localFilePath: String?,
        messageBody: String?,
        fileType: String?
    ) {
        val intent = Intent(context, ShareActivity::class.java)
        // The uid goes in even when it is null.
        intent.putExtra("EXTRA_FILE", messageUid)
        intent.putExtra("EXTRA_FORWARDING", true)

        // A null or empty path leaves the extra out entirely, and the same rule applies to the
        // body below.
        if (!(localFilePath.isNullOrEmpty())) {
            intent.putExtra("EXTRA_LOCAL_FILE_PATH", localFilePath)
        }
        if (!(messageBody.isNullOrEmpty())) {
            intent.putExtra("EXTRA_MESSAGE_INFO", messageBody)
        }
        // Putting the literal first makes a null fileType simply fail the match. Only the exact
        // value "voice" sets the flag.
        if ("voice" == fileType) {
            intent.putExtra("EXTRA_IS_VOICE", true)
        }
        intent.setAction(Intent.ACTION_SEND)
        context.startActivity(intent)

        // The toast appears as soon as the activity is started, not after the forward finishes.
        val share = context.getString(R.string.forwarding)
        Toast.makeText(context, share, Toast.LENGTH_SHORT).show()
    }
}
