/*
 * Declares the save step of the photo preview: the caller supplies the captured file's info and an
 * optional source Uri and gets back the stored media item.
 */
package app.camera

import android.content.Context
import android.net.Uri
import app.mediapicker.MediaItem
import media.save.CameraFileInfo

/**
 * Saves the photo shown by CameraImagePreviewFragment; a null MediaItem means the save failed.
 */
interface CameraImagePreviewRepository {

    fun saveImage(context: Context, imagePreviewCameraFileInfo: CameraFileInfo, uri: Uri?): MediaItem?
}
