/*
 * Wraps a CameraDownloadUtils as a MediaLoader, creating the CameraPreviewMediaLoader on first
 * access and reusing it afterwards.
 */
package com.zenvavan.glocomgo

import app.camera.preview.CameraPreviewMediaLoader
import app.camera.preview.MediaLoader
import media.save.CameraDownloadUtils

class CameraDownloadProvider(
    private val cameraDownloadUtils: CameraDownloadUtils
) {

    val cameraDownloadService: MediaLoader by lazy {
        CameraPreviewMediaLoader(cameraDownloadUtils)
    }
}
