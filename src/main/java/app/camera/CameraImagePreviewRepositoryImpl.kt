/*
 * Implements CameraImagePreviewRepository by passing saveImage straight to the CameraDownloadUtils
 * it was built with. The nullable MediaItem from that call is returned unchanged.
 */
package app.camera

import android.content.Context
import android.net.Uri
import app.mediapicker.MediaItem
import media.save.CameraDownloadUtils
import media.save.CameraFileInfo

class CameraImagePreviewRepositoryImpl(private val cameraDownloadUtilsInterface: CameraDownloadUtils) :
    CameraImagePreviewRepository {
    override fun saveImage(
        context: Context,
        imagePreviewCameraFileInfo: CameraFileInfo,
        uri: Uri?
    ): MediaItem? {
        return cameraDownloadUtilsInterface.saveImagePreview(context, imagePreviewCameraFileInfo, uri)
    }
}
