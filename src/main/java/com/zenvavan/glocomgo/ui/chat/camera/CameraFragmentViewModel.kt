/*
 * Keeps the camera screen's capture mode, torch, flash and device rotation in LiveData, and names
 * the output files for captures. Each state lives in a private MutableLiveData that is exposed
 * through a read-only LiveData getter. Every change goes through setValue, so the setters and the
 * cycle and toggle methods must run on the main thread. Images and videos are addressed inside two
 * private app directories, which clearInternalStorageImages wipes in the background.
 */
package com.zenvavan.glocomgo.ui.chat.camera

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class CameraFragmentViewModel() : ViewModel() {

    companion object {}

    enum class CameraMode {
        PICTURE,
        VIDEO,
        RECORDING_VIDEO,
    }

    enum class DeviceRotation {
        PORTRAIT,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT
    }

    private val cameraMode: MutableLiveData<CameraMode> = MutableLiveData(CameraMode.PICTURE)
    /**
     * Torch starts at 1 and flash at 2; toggleTorch and cycleFlashState define how these values
     * step.
     */
    private val torchState: MutableLiveData<Int> = MutableLiveData(1)
    private val flashState: MutableLiveData<Int> = MutableLiveData(2)
    private val deviceRotationState: MutableLiveData<DeviceRotation> = MutableLiveData(DeviceRotation.PORTRAIT)

    private val cameraModeLive: LiveData<CameraMode> = cameraMode
    private val torchStateLive: LiveData<Int> = torchState
    private val flashStateLive: LiveData<Int> = flashState
    private val deviceRotationLive: LiveData<DeviceRotation> = deviceRotationState

    fun setFlashState(state: Int) {
        flashState.value = state
    }

    fun setTorchState(state: Int) {
        torchState.value = state
    }

    fun clearInternalStorageImages(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // Deletes the directories themselves, not just their contents; getDir creates a
            // missing directory again, so later output paths still resolve.
            val directoryImages = context.getDir("captured-images", Context.MODE_PRIVATE)
            val directoryVideos = context.getDir("captured-videos", Context.MODE_PRIVATE)
            directoryImages.deleteRecursively()
            directoryVideos.deleteRecursively()
        }
    }

    fun createImageOutput(context: Context): Pair<File, String> {
        // The returned name has no extension, e.g. IMG-<uuid>, while the file is <captured-images
        // dir>/IMG-<uuid>.jpeg; only the path is built, and no file is created here.
        val imageOutputName = "IMG-" + UUID.randomUUID()
        val imageOutputFile = createImageFile(context, imageOutputName)
        return Pair(imageOutputFile, imageOutputName)
    }

    fun createVideoOutput(context: Context): Pair<File, String> {
        val videoOutputName = "VID-" + UUID.randomUUID()
        val videoOutputFile = createVideoFile(context, videoOutputName)
        return Pair(videoOutputFile, videoOutputName)
    }

    private fun createImageFile(context: Context, name: String): File {
        val imagePath = context.getDir("captured-images", Context.MODE_PRIVATE).absolutePath
        return File("$imagePath/$name.jpeg")
    }

    private fun createVideoFile(context: Context, name: String): File {
        val videoPath = context.getDir("captured-videos", Context.MODE_PRIVATE).absolutePath
        return File("$videoPath/$name.mp4")
    }

    fun getCameraMode(): LiveData<CameraMode> {
        return cameraModeLive
    }

    fun getDeviceRotation(): LiveData<DeviceRotation> {
        return deviceRotationLive
    }

    fun getFlashState(): LiveData<Int> {
        return flashStateLive
    }

    fun getTorchState(): LiveData<Int> {
        return torchStateLive
    }

    fun cycleFlashState() {
        // The !! relies on flashState starting non-null. In PICTURE mode the flash steps 2 → 1 → 0
        // → 2; in any other mode 1 goes back to 2, so cycling never reaches 0 there. A value
        // outside 0–2 leaves the state unchanged.
        when (flashStateLive.value!!) {
            0 -> setFlashState(2)
            1 -> {
                when (cameraModeLive.value) {
                    CameraMode.PICTURE -> setFlashState(0)
                    else -> setFlashState(2)
                }
            }
            2 -> setFlashState(1)
        }
    }

    fun setCameraMode(cameraMode: CameraMode) {
        this.cameraMode.value = cameraMode
    }

    fun toggleCameraMode() {
        // RECORDING_VIDEO toggles to PICTURE, just as VIDEO does.
        cameraMode.value = if (cameraMode.value == CameraMode.PICTURE) CameraMode.VIDEO else CameraMode.PICTURE
    }

    fun toggleTorch() {
        // Any value other than 0, including the starting 1, becomes 0; only 0 becomes 1.
        setTorchState(if (torchStateLive.value == 0) 1 else 0)
    }

    fun setDeviceRotation(deviceRotation: DeviceRotation) {
        deviceRotationState.value = deviceRotation
    }
}
