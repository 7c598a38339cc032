/*
 * Adapts CameraDownloadUtils to the MediaLoader interface.
 */
package app.camera.preview

import android.content.Context
import android.net.Uri
import app.mediapicker.MediaItem
import media.save.CameraDownloadUtils
import media.save.CameraFileInfo

/**
 * The MediaLoader of the video preview: saves the recorded video through CameraDownloadUtils.
 */
class CameraPreviewMediaLoader(private val cameraDownloadUtils: CameraDownloadUtils) : MediaLoader {

    /**
     * The arguments are passed straight through, with the file info moved ahead of the source Uri.
     * A null result from saveVideoPreview comes back unchanged.
     */
    override fun createMediaSource(ctx: Context, sourceUri: Uri?, fileInfo: CameraFileInfo): MediaItem? {
        return cameraDownloadUtils.saveVideoPreview(ctx, fileInfo, sourceUri)
    }
}
