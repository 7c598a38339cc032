/*
 * Declares one call that takes the file as a Uri, with a Context.
 */
package app.chat.actions

import android.content.Context
import android.net.Uri

/**
 * Shares a file with other apps.
 */
interface ShareUtils {
    fun shareFile(context: Context, fileUri: Uri)
}
