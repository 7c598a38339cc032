/*
 * Launches the system content chooser for images or for any files, but only while read-storage
 * permission is held. Without it, a pick turns into a permission request and returns, so the host
 * must call the pick again after the grant. Every permission request goes through one helper,
 * which may first show a rationale dialog.
 */
package util

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.util.PermissionUtils
import com.snetconnect.mobile6.R

/**
 * Opens the system pickers for an activity and asks for the storage permission they need. The
 * result comes back to the activity's onActivityResult with the given request code; a refused
 * permission comes back to onRequestPermissionsResult with 105 (image picker) or 106 (file picker).
 */
object FileChooser {
    /**
     * The permission request always uses these fixed codes, never the request code given to
     * pickImage or pickFile, so onRequestPermissionsResult must match on these.
     */
    private const val REQUEST_PERMISSION_IMAGE = 105
    private const val REQUEST_PERMISSION_FILE = 106

    /**
     * Asks straight away when there is no rationale or the system says none is due; otherwise the
     * rationale is shown first and the request is made from its OK button.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, permission: String, requestCode: Int, rationale: String?) {
        val permissions = arrayOf(permission)
        // Cancelling the rationale dialog makes no request, so onRequestPermissionsResult is not
        // called at all in that case.
        if (rationale == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        } else {
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, permissions, requestCode) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** Picks one image whose type is among [mimeTypes] (the image types of the list are used). */
    @JvmStatic
    fun pickImage(activity: Activity, requestCode: Int, mimeTypes: Array<String>) {
        if (!hasReadPermission(activity, REQUEST_PERMISSION_IMAGE)) return
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.filter { it.startsWith("image/") }.toTypedArray())
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    @JvmStatic
    fun pickFile(activity: Activity, requestCode: Int, allowMultiple: Boolean) {
        if (!hasReadPermission(activity, REQUEST_PERMISSION_FILE)) return
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        // With true the picker may return several items, which arrive as ClipData rather than as a
        // single data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    private fun hasReadPermission(activity: Activity, requestCode: Int): Boolean {
        if (PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) return true
        // The rationale is a format string filled in with the app name.
        val rationale = activity.getString(R.string.rationale_external_storage_, activity.getString(R.string.app_name))
        requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode, rationale)
        return false
    }
}
