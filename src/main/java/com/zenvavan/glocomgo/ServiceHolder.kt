/*
 * Lazily creates one CameraPermissions instance and reuses it afterwards.
 */
package com.zenvavan.glocomgo

import app.camera.CameraPermissionRepository
import app.camera.CameraPermissions

class ServiceHolder {
    val service: CameraPermissionRepository by lazy {
        CameraPermissions()
    }
}
