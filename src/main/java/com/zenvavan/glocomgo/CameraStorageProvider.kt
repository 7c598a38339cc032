/*
 * Wraps a CameraDownloadUtils as a preview repository, built once on first access and then reused
 * for later calls.
 */
package com.zenvavan.glocomgo

import app.camera.CameraImagePreviewRepository
import app.camera.CameraImagePreviewRepositoryImpl
import media.save.CameraDownloadUtils

class CameraStorageProvider(private val cameraDownloadUtils: CameraDownloadUtils) {

    val service: CameraImagePreviewRepository by lazy {
        CameraImagePreviewRepositoryImpl(cameraDownloadUtils)
    }
}
