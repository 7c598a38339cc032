/*
 * Tracks one video's URI and a download state for a preview screen, and saves the video through
 * the injected MediaLoader on the IO dispatcher. The state starts at DOWNLOAD and is exposed
 * read-only as downloadState.
 */
package app.camera.preview

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.mediapicker.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import media.save.CameraFileInfo

class CameraVideoPreviewFragmentViewModel(
    private val videoPreviewFragmentRepository: MediaLoader
) : ViewModel() {

    //region CONSTANTS

    enum class DownloadState {
        DOWNLOAD, DOWNLOADED
    }

    //endregion

    //region PROPERTIES

    var videoUri: Uri? = null

    private val mutableDownloadState = MutableLiveData<DownloadState>(DownloadState.DOWNLOAD)
    val downloadState: LiveData<DownloadState> = mutableDownloadState

    //endregion

    //region HANDLE STATE

    suspend fun downloadVideoToExternalStorage(
        context: Context, fileInfo: CameraFileInfo
    ): MediaItem? {
        val job = viewModelScope.async(Dispatchers.IO) {
            return@async videoPreviewFragmentRepository.createMediaSource(context, videoUri, fileInfo)
        }
        // The result replaces videoUri, and a null result clears it, so the next call passes null
        // to createMediaSource.
        return job.await().also {
            videoUri = it?.uri
        }
    }

    fun updateDownloadState(downloadState: DownloadState) {
        // Unlike setting value, postValue may be called off the main thread; when several posts
        // come quickly, observers get only the last one.
        mutableDownloadState.postValue(downloadState)
    }

    //endregion
}
