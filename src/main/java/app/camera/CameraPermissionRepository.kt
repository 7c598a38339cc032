/*
 * Declares the camera screen's permission checks: one for all permissions together, one for each
 * permission, a request step, and a handler for the result array the system returns.
 */
package app.camera

import android.app.Activity

/**
 * The camera screen's permissions (camera, microphone, storage); CameraPermissions implements it.
 */
interface CameraPermissionRepository {

    fun areAllPermissionsGranted(activity: Activity): Boolean

    fun requestPermissionsOrShowRationale(activity: Activity): Boolean

    fun onPermissionsResult(activity: Activity, grantResults: IntArray, permissionGrantedAction: () -> Unit)

    fun isCameraPermissionGranted(activity: Activity): Boolean

    fun isMicrophonePermissionGranted(activity: Activity): Boolean

    fun isWriteStoragePermissionGranted(activity: Activity): Boolean
}
