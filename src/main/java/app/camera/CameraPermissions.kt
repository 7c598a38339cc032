/*
 * Implements CameraPermissionRepository for CAMERA, RECORD_AUDIO and WRITE_EXTERNAL_STORAGE.
 * requestPermissionsOrShowRationale does one of three things: it asks for all three, shows a
 * dialog that sends the user to settings, or, when all are held, clears the stored flags and
 * returns true. onPermissionsResult stores PermissionUtils flags for permissions the user has
 * turned down for good. On the next request those flags pick the dialog path. The remaining
 * methods each check one permission, or all of them, with ContextCompat.checkSelfPermission.
 */
package app.camera

import android.Manifest
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.PermissionUtils
import com.snetconnect.mobile6.R

class CameraPermissions : CameraPermissionRepository {
    override fun areAllPermissionsGranted(activity: Activity): Boolean {
        // The && chain short-circuits and is true only when all three are granted.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false whenever any permission is missing, whether a request was started or a dialog
     * was shown. The answer to a request arrives later through onPermissionsResult.
     */
    override fun requestPermissionsOrShowRationale(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, CAMERA) == PackageManager.PERMISSION_DENIED
            || ContextCompat.checkSelfPermission(activity, RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
            || ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
        ) {
            // If the system still offers a rationale for any of the three, it will still show its
            // prompt. All three are then requested together, so the result array lists them in
            // this order.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    RECORD_AUDIO
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE),
                    106
                )
            } else {
                // A permission denied for good can only be allowed again in the settings
                if (PermissionUtils.getPermissionFlag(
                        activity,
                        "don't ask again camera"
                    ) || PermissionUtils.getPermissionFlag(
                        activity,
                        "don't ask again record audio"
                    ) || PermissionUtils.getPermissionFlag(
                        activity,
                        "don't ask again write external storage"
                    )
                ) {
                    // The dialog only informs the user; its OK button has no action and nothing
                    // here opens the settings screen.
                    val builder = AlertDialog.Builder(
                        activity,
                        R.style.AlertDialog
                    )
                    builder.setTitle(R.string.permission_needed)
                    builder.setMessage(
                        activity.getString(
                            R.string.rationale_camera_microphone_allow_in_settings,
                            activity.getString(com.masoudss.lib.R.string.app_name)
                        )
                    )
                    builder.setPositiveButton(R.string.ok, null)
                    builder.show()
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE),
                        106
                    )
                }
            }
            // False on every path through the denied branch, including after the dialog.
            return false
        }

        // Reaching this point means all three are granted, so the flags are cleared; if a
        // permission is revoked later, the normal request path is used again.
        PermissionUtils.setPermissionFlag(activity, "don't ask again camera", false)
        PermissionUtils.setPermissionFlag(activity, "don't ask again record audio", false)
        PermissionUtils.setPermissionFlag(activity, "don't ask again write external storage", false)
        return true
    }

    override fun onPermissionsResult(
        activity: Activity, grantResults: IntArray,
        permissionGrantedAction: () -> Unit
    ) {
        // An empty array, as Android returns when the request is interrupted, is ignored. Indices
        // 0 to 2 follow the order used in requestPermissions above.
        if (grantResults.isNotEmpty()) {
            if ((grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            ) {
                // The callback runs only when all three results are granted.
                permissionGrantedAction.invoke()
            } else {
                // Remember the permissions the user denied with "don't ask again"
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA)) {
                    PermissionUtils.setPermissionFlag(activity, "don't ask again camera", true)
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        RECORD_AUDIO
                    )
                ) {
                    PermissionUtils.setPermissionFlag(
                        activity,
                        "don't ask again record audio",
                        true
                    )
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    PermissionUtils.setPermissionFlag(
                        activity,
                        "don't ask again write external storage",
                        true
                    )
                }
            }
        }
    }

    /**
     * The three single checks back CameraPermissionViewModel.getMissingPermissions, one call per
     * permission.
     */
    override fun isCameraPermissionGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    override fun isMicrophonePermissionGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    override fun isWriteStoragePermissionGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
