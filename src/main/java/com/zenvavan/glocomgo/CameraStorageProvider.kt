package com.zenvavan.glocomgo

import app.camera.CameraDownloadSource
import app.camera.CameraImageDownloader
import media.save.CameraDownloadUtils

class CameraStorageProvider(private val cameraDownloadUtils: CameraDownloadUtils) {

    /**
     * The downloader is built once, on first use, and reused after that.
     */
    val service: CameraDownloadSource by lazy {
        CameraImageDownloader(cameraDownloadUtils)
    }
}
