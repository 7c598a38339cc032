/*
 * Declares the two save operations for camera captures, one per media kind, each taking the
 * capture's file info and an optional earlier saved uri.
 */
package media.save

import android.content.Context
import android.net.Uri
import app.mediapicker.MediaItem

/**
 * Copies a captured photo or video into shared storage (MediaSaver does it) and returns the saved
 * MediaItem, or null when the save fails. A non-null uri is the row of an earlier save of the
 * same capture.
 */
interface CameraDownloadUtils {

    fun saveImagePreview(context: Context, imagePreviewcameraFileInfo: CameraFileInfo, imagePreviewUri: Uri?): MediaItem?

    fun saveVideoPreview(context: Context, videoPreviewCameraFileInfo: CameraFileInfo, videoPreviewUri: Uri?): MediaItem?
}
