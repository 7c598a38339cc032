/*
 * Runs as a WorkManager job that reads the message's upload answer (server id, name and size) and
 * skips the work when a local copy already exists. Otherwise it streams the server's file over the
 * shared HTTP client into a file named after the message uid. The transfer status is set to 1
 * before the request and back to 0 on both success and failure. A failure also deletes the partial
 * file and is reported through onDownloadFailed.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.FileInfoResolver
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.api.FileUploadResponse
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File

/**
 * Downloads the file of the chat message under "chatmsguid" into the app's local files, reporting
 * progress through ChatFileWorkerManager, and stores the local path on the message.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val uid = inputData.getString(UploadWorker.KEY_CHAT_MSG_UID) ?: return Result.failure()
        val dao = App.roomDb.pwEventDao
        val message = dao.getByUid(uid) ?: return Result.failure()
        message.loadFileInfo()
        // a voice message's body is the same upload answer, which loadFileInfo reads for files only
        val uploaded = message.uploadResponse ?: App.getInstance().gson.fromJson(message.body, FileUploadResponse::class.java)
        // Without a server id there is nothing to fetch, so the failure is reported before any
        // status change.
        if (uploaded == null || uploaded.id.isNullOrEmpty()) {
            ChatFileWorkerManager.getInstance().onDownloadFailed(uid, "No file on the server")
            return Result.failure()
        }
        // A stored path whose file still exists means the download already happened; a path whose
        // file was deleted is fetched again.
        if (message.localFilePath != null && File(message.localFilePath).exists()) {
            return Result.success()
        }

        val name = buildFileName(uploaded.name ?: uploaded.id, uid)
        val fileTo = File(FileInfoResolver.getLocalFilePath(applicationContext, name))
        dao.updateFileTransferStatus(uid, 1)
        try {
            val request = Request.Builder().url(ApiClient.getInstance().fileUrl(uploaded.id)).build()
            ApiClient.getInstance().httpClient().newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    throw IllegalStateException("HTTP " + response.code)
                }
                // A Content-Length of -1 (unknown) or 0 falls back to the size from the upload
                // answer. If both are 0 or less, no progress is shown until the final 100.
                val total = body.contentLength().takeIf { it > 0 } ?: uploaded.size.toLong()
                val source = body.source()
                fileTo.sink().buffer().use { sink ->
                    var read: Long
                    var totalRead = 0L
                    // Each pass reads at most 8 KiB, and emitCompleteSegments writes full buffered
                    // segments to the file while the remainder waits for the sink's close. With a
                    // total of 20000, after 10240 bytes the progress is 10240*100/20000 = 51.
                    while (source.read(sink.buffer, 8 * 1024L).also { read = it } != -1L) {
                        // Throwing on stop sends the download into the catch, which deletes the
                        // partial file.
                        if (isStopped) throw IllegalStateException("Download aborted")
                        sink.emitCompleteSegments()
                        totalRead += read
                        if (total > 0) {
                            ChatFileWorkerManager.getInstance().setProgress(uid, (totalRead * 100 / total).toInt().coerceAtMost(100))
                        }
                    }
                }
            }
            // The path is stored only after the sink has closed, so a stored path refers to a
            // fully written file.
            dao.updateLocalFilePath(uid, fileTo.absolutePath)
            dao.updateFileTransferStatus(uid, 0)
            ChatFileWorkerManager.getInstance().setProgress(uid, 100)
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            fileTo.delete()
            dao.updateFileTransferStatus(uid, 0)
            ChatFileWorkerManager.getInstance().onDownloadFailed(uid, e.toString())
            return Result.failure()
        }
    }

    /** Same shape as SmsDownloadWorker's names: prefix, message uid, the server name's word characters. */
    private fun buildFileName(serverName: String, uid: String): String {
        // Keeps letters, digits, underscore and dot, so "my photo (1).jpg" becomes "myphoto1.jpg".
        // A longer name keeps its last 64 characters, which keeps the extension.
        var name = serverName.replace(Regex("[^\\w\\.]"), "")
        if (name.length > 64) {
            name = name.substring(name.length - 64)
        }
        return ChatFileWorkerManager.UNIQUE_PREFIX + uid + "_" + name
    }
}
