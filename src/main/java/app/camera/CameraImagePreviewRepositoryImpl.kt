package app.camera

import android.content.Context
import android.net.Uri
import app.mediapicker.MediaItem
import media.save.CameraDownloadUtilsInterface
import media.save.CameraFileInfo

class CameraImagePreviewRepositoryImpl(private val cameraDownloadUtilsInterface: CameraDownloadUtilsInterface) :
    CameraImagePreviewRepository {
    override fun saveImage(
        context: Context,
        imagePreviewCameraFileInfo: CameraFileInfo,
        uri: Uri?
    ): MediaItem? {
        // Callers treat a null MediaItem as a failed save and show an error.
        return cameraDownloadUtilsInterface.saveImage(context, imagePreviewCameraFileInfo, uri)
    }
}
