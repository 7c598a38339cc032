/*
 * Exposes the permission outcome for the camera screen as a LiveData<Boolean> and sends every
 * check to a CameraPermissionRepository. onRequestPermissionsResult passes
 * requestMissingPermissions as the grant callback, so a full grant is checked again and posted as
 * true.
 */
package app.camera

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenvavan.glocomgo.ui.chat.camera.CameraPermissionsFragment

class CameraPermissionViewModel(private val repository: CameraPermissionRepository) :
    ViewModel() {
    /**
     * Starts as null, meaning not yet checked, which observers can tell apart from false.
     */
    private val mutableResult: MutableLiveData<Boolean> = MutableLiveData<Boolean>(null)
    val result: LiveData<Boolean> = mutableResult

    fun refreshPermissions(activity: Activity) {
        // postValue lets this run off the main thread; observers only see the latest posted value.
        mutableResult.postValue(repository.areAllPermissionsGranted(activity))
    }

    fun onRequestPermissionsResult(activity: Activity, grantResults: IntArray) {
        // The repository calls the lambda only when every requested permission came back granted.
        repository.onPermissionsResult(activity, grantResults) {
            requestMissingPermissions(activity)
        }
    }

    fun hasCameraPermission(activity: Activity): Boolean {
        return repository.isCameraPermissionGranted(activity)
    }

    fun hasMicrophonePermission(activity: Activity): Boolean {
        return repository.isMicrophonePermissionGranted(activity)
    }

    fun hasWriteStoragePermission(activity: Activity): Boolean {
        return repository.isWriteStoragePermissionGranted(activity)
    }

    /**
     * Missing entries are added in a fixed order: camera, microphone, then write storage. The list
     * is empty when all three are held.
     */
    fun getMissingPermissions(activity: Activity): List<CameraPermissionsFragment.CameraPermissionsFragmentFactory.PermissionType> {
        val missingPermissions = mutableListOf<CameraPermissionsFragment.CameraPermissionsFragmentFactory.PermissionType>()
        if (!hasCameraPermission(activity)) {
            missingPermissions.add(CameraPermissionsFragment.CameraPermissionsFragmentFactory.PermissionType.CAMERA)
        }
        if (!hasMicrophonePermission(activity)) {
            missingPermissions.add(CameraPermissionsFragment.CameraPermissionsFragmentFactory.PermissionType.MICROPHONE)
        }
        if (!hasWriteStoragePermission(activity)) {
            missingPermissions.add(CameraPermissionsFragment.CameraPermissionsFragmentFactory.PermissionType.WRITE_STORAGE)
        }
        return missingPermissions
    }

    fun requestMissingPermissions(activity: Activity) {
        mutableResult.postValue(repository.requestPermissionsOrShowRationale(activity))
    }
}
