/*
 * Saves a camera capture through the repository on the IO dispatcher and keeps the Uri of the last
 * saved item, which is passed back to the repository on the next save (null on the first). Screens
 * observe downloadState, which starts at DOWNLOAD and changes only through updateDownloadState.
 */
package com.zenvavan.glocomgo.ui.chat.camera

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.camera.CameraImagePreviewRepository
import app.mediapicker.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import media.save.CameraFileInfo

class CameraImagePreviewViewModel(private val cameraImagePreviewFragmentRepository: CameraImagePreviewRepository) : ViewModel() {

    private val mutableDownloadState = MutableLiveData(DownloadState.DOWNLOAD)
    val downloadState: LiveData<DownloadState> = mutableDownloadState
    var imageUri: Uri? = null

    suspend fun downloadImageToExternalStorage(cameraFileInfo: CameraFileInfo, context: Context): MediaItem? {
        val job = viewModelScope.async(Dispatchers.IO) {
            cameraImagePreviewFragmentRepository.saveImage(context, cameraFileInfo, imageUri)
        }
        // A null result also clears imageUri, so the following save passes null again.
        return job.await().apply {
            imageUri = this?.uri
        }
    }

    fun updateDownloadState(downloadState: DownloadState) {
        // This assigns value directly, so callers must be on the main thread.
        mutableDownloadState.value = downloadState
    }

    enum class DownloadState {
        DOWNLOAD,
        DOWNLOADED
    }
}
