/*
 * Downloads the attachment of one MMS slide as a WorkManager task. The slide record is looked up
 * by the input string id and checked first. The HTTP body is then streamed to a local file in 8 KB
 * chunks while percentage progress is reported. Afterwards the FileProvider URI, MIME type, name
 * and size are written back to the record and a media scan is broadcast. Failed checks and
 * exceptions go to cleanupSlide, which reports the error to SmsUploadDownloadManager and deletes
 * the partial file. doWork and cleanupSlide both rebuild the path with buildFileName from the
 * attachment name and the record's progress value, so they reach the same file.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chat.FileMessage
import app.sms.SmsUploadDownloadManager
import app.util.FileInfoResolver
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import okhttp3.Request
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException

class SmsDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * When the worker is stopped, the partial file is removed only if the record is not in the
     * size-3 state and has no local path yet.
     */
    override fun onStopped() {
        super.onStopped()

        inputData?.let { input ->
            val uuid = input.getString(KEY_MMS_SLIDE_UID) ?: return
            App.roomDb.callHistoryDao.getById(uuid)?.let { fileUpload ->
                if  (fileUpload.size != 3 && TextUtils.isEmpty(fileUpload.localFilePath)) { // If not deleted and download not finished!
                    cleanupSlide(fileUpload, "Worker stopped!")
                }
            }
        }
    }

    override fun doWork(): Result {
        val input = inputData ?: return Result.failure()

        val uuid = input.getString(KEY_MMS_SLIDE_UID) ?: return Result.failure()

        val fileUpload  = App.roomDb.callHistoryDao.getById(uuid) ?: return Result.failure()

        if (fileUpload.size == 2) { // Already downloaded
            return Result.success()
        }

        if (fileUpload.status == 1) {
            cleanupSlide(fileUpload, "File deleted!")
            return Result.failure()
        }

        // The download needs a record of type 2 with non-empty content and an attachment whose
        // size is not zero.
        if (fileUpload.type != 2 || fileUpload.content.isEmpty()) {
            cleanupSlide(fileUpload, "Empty body!")
            return Result.failure()
        }

        if (fileUpload.attachment == null || fileUpload.attachment!!.size == 0) {
            cleanupSlide(fileUpload, "Bad file provided")
            return Result.failure()
        }

        val url = ApiClient.getInstance().fileUrl(fileUpload.attachment?.id)
        val client = ApiClient.getInstance().httpClient()
        val request = Request.Builder().url(url).build()

        var sink: BufferedSink? = null
        var source: BufferedSource?

        try {
            // progress serves as the message id in the name, the same value cleanupSlide uses, so
            // the partial file can be found and deleted later.
            val fileName = buildFileName(fileUpload.attachment!!.name!!, fileUpload.progress)
            val path: String = FileInfoResolver.getLocalPath(App.getInstance(), fileName)
            val fileTo = File(path)

            // uuid.toInt() sits inside the try, so a non-numeric id ends in the catch and then in
            // cleanupSlide.
            App.roomDb.callHistoryDao.markTransferring(uuid.toInt())

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body
                val fileSize = body?.contentLength()
                source = body?.source()

                sink = fileTo.sink().buffer()
                var totalRead: Long = 0
                val bufferSize = 8 * 1024L
                var newProgress = 0
                var read: Long

                // read returns -1 at end of stream; each call appends up to 8192 bytes to the
                // sink's buffer, and emitCompleteSegments writes full segments to disk so memory
                // stays bounded.
                while (source!!.read(sink.buffer, bufferSize).also { read = it } != -1L) {
                    // Throwing here lands in the catch, and because isStopped is true the final
                    // cleanupSlide is skipped, leaving onStopped to handle the file.
                    if (this.isStopped) {
                        throw Exception("Download aborted")
                    }
                    sink.emitCompleteSegments()
                    totalRead += read
                    // For example, 40960 bytes read of 163840 gives 25.
                    newProgress = (totalRead * 100 / fileSize!!).toInt()
                    SmsUploadDownloadManager.updateStatus(fileUpload.progress.toString(), newProgress)
                }

                sink.flush()
                sink.close()
                source!!.close()

                val fileUri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().packageName + ".provider", fileTo)
                val mimeType = App.getInstance().contentResolver.getType(fileUri)
                val fileName2 = FileInfoResolver.getFileName(App.getInstance().contentResolver, fileUri)
                val size = FileInfoResolver.getFileSize(App.getInstance().contentResolver, fileUri)
                // The record is keyed by progress, not by uuid.
                App.roomDb.callHistoryDao.updateFileInfo(fileUpload.progress, fileUri.toString(), mimeType!!, fileName2, size)

                scanMediaFile(fileTo) // Save to gallery
                return Result.success()
            } else {
                // HTTP 410 marks the slide fileUpload.progress deleted. Every non-success response
                // returns without cleanupSlide.
                if (response.code == 410) {
                    App.roomDb.callHistoryDao.markDeleted(fileUpload.progress)
                }
                return Result.failure()
            }
        } catch (e: Exception) {
            // Exceptions are not rethrown; control falls through to the cleanup below.
            e.printStackTrace()
        } finally {
            // This closes the sink when an exception left it open; on the success path it was
            // already closed, so isOpen is false.
            if (sink != null && sink.isOpen) {
                try {
                    sink.close()
                } catch ( e:IOException) {
                    e.printStackTrace()
                }
            }
        }

        if (!this.isStopped) {
            cleanupSlide(fileUpload, "Download failed")
        }
        return Result.failure()
    }

    /**
     * The failure is reported first; with no attachment no file name can be built, so nothing is
     * deleted.
     */
    private fun cleanupSlide(fileUpload: FileMessage, error: String) {
        SmsUploadDownloadManager.onMmsDownloadFailed(fileUpload.progress.toString(), error)
        if (fileUpload.attachment == null) {
            return
        }

        val fileName = buildFileName(fileUpload.attachment!!.name!!, fileUpload.progress)
        val path: String = FileInfoResolver.getLocalPath(App.getInstance(), fileName)
        val fileTo = File(path)

        if (fileTo.exists()) {
            fileTo.delete()
        }
    }

    private fun scanMediaFile(photo: File) {
        val uri: Uri = Uri.fromFile(photo)
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        App.getInstance().sendBroadcast(mediaScanIntent)
    }

    /**
     * Every character that is not a word character or a dot is removed, and only the last 64 are
     * kept so the extension survives. For example, "my photo (1).jpg" becomes "myphoto1.jpg", then
     * UNIQUE_PREFIX with msgId and "_" is put in front.
     */
    fun buildFileName(uploadResponseName: String, msgId: Int): String {
        // \w 	A word character: [a-zA-Z_0-9]
        // \. 	The character '.'
        // [^...] --> [^abc] 	Any character except a, b, or c (negation)
        var name = uploadResponseName.replace(Regex("[^\\w\\.]"), "")
        if (name.length > 64) {
            name = name.substring(name.length - 64)
        }
        return (ChatFileWorkerManager.UNIQUE_PREFIX + msgId).toString() + "_" + name
    }

    companion object {
        // Keys for input data
        const val KEY_MMS_SLIDE_UID = "KEY_MMS_SLIDE_UID"
    }


}
