/*
 * Sends a content Uri to any app through the system chooser, with the MIME type taken from the
 * ContentResolver.
 */
package app.chat.actions

import android.content.Context
import android.content.Intent
import android.net.Uri

class FileShareLauncher : ShareUtils {
    override fun shareFile(context: Context, fileUri: Uri) {
        val type: String? = context.contentResolver.getType(fileUri)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        // The type may be null when the resolver does not know the Uri.
        shareIntent.type = type
        context.startActivity(Intent.createChooser(shareIntent, null))
    }
}
