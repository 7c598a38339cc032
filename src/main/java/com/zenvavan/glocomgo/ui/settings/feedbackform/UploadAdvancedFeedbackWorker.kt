/*
 * Uploads the feedback record stored in the Room settings table as a multipart request, run by
 * WorkManager as foreground work with a cancellable notification. doWork reads the record and
 * turns its three image paths and one video path into compressed copies under filesDir/compressed.
 * It then serializes the record to JSON as the subject and sends both through the feedback service
 * with a blocking call. That call is kept in a field so onStopped can cancel it. The compressed
 * copies are deleted in a finally block whatever the outcome, and only a successful response
 * deletes the stored record and posts an event to clear the form.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ServiceProvider
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.settings.SettingsActivity
import com.zenvavan.glocomgo.utils.ImageUtils
import com.zenvavan.glocomgo.utils.video.VideoCompressor
import com.snetconnect.mobile6.R
import feedback.FeedbackEntity
import app.attachment.FileRequestBody
import app.notification.NotificationHelper
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import app.crypto.CredentialVault
import app.util.FileInfoResolver
import app.util.Logger
import java.io.File
import java.net.URI
import java.util.ArrayList

class UploadAdvancedFeedbackWorker(private val context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
    /**
     * Stays null until submitFeedback builds the request, so stopping before that point cancels
     * nothing.
     */
    private var callResponseBody: Call<ResponseBody>? = null

    override fun doWork(): Result {
        Logger.log(TAG, "try doWork:")
        val loadingMessage = context.getString(R.string.uploading)
        // Promotes the work to the foreground before compression starts; each run uses the same
        // notification id.
        setForegroundAsync(createForegroundInfo(loadingMessage))
        // With no stored record there is nothing to send, so the work fails without retry and no
        // files are created.
        val advanceFeedback = App.roomDb.settingsDao.getFeedback()
                ?: return Result.failure()

        // Parse attachments and compress:
        var files = ArrayList<File>()
        // Only thrown exceptions give failure; an error HTTP status is handled inside
        // submitFeedback and still ends as success.
        var result: Result
        try {
            files = collectAttachments(advanceFeedback)
            val subject = advanceFeedback.toJson().toString()

            // Start Uploading:
            submitFeedback(files, subject)
            result = Result.success()
        } catch (ex: Exception) {
            Logger.log(TAG, "catch doWork:")
            ex.printStackTrace()
            result = Result.failure()
        } finally {
            Logger.log(TAG, "finally doWork:")
            // Only the compressed copies are deleted, never the user's original attachments, and
            // this runs after both success and failure.
            for (file in files) {
                if (file.exists()) {
                    val name = file.name
                    val fileDelete = file.delete()
                    if (fileDelete) {
                        Logger.log(TAG, "File: $name deleted")
                    }
                }
            }
        }

        return result
    }

    /**
     * This is the same folder that getCompressedPath builds for images, so images and videos share
     * one output directory.
     */
    private val compressedDir: String
        get() = applicationContext.filesDir.toString() + "/compressed"

    /**
     * The list keeps the order image1, image2, image3, video. Any attachment that is null, missing
     * on disk or fails compression is left out, so the list holds zero to four files.
     */
    private fun collectAttachments(entity: FeedbackEntity): ArrayList<File> {
        if (entity.image1Name == null && entity.image2Name == null && entity.image3Name == null && entity.videoName == null) {
            return ArrayList()
        }
        val files = ArrayList<File>()
        // IMG-1
        val img = resolveImageFile(entity.image1Name)
        if (img != null) {
            files.add(img)
        }
        // IMG-2
        val img2 = resolveImageFile(entity.image2Name)
        if (img2 != null) {
            files.add(img2)
        }
        // IMG-3
        val img3 = resolveImageFile(entity.image3Name)
        if (img3 != null) {
            files.add(img3)
        }
        // Video
        val video = compressVideo(entity.videoName)
        if (video != null) {
            files.add(video)
        }
        return files
    }

    /** Resolve a possibly-Uri-string path of an image to a compressed file on disk. */
    private fun resolveImageFile(path: String?): File? {
        if (path == null) return null
        // File(URI) accepts only an absolute file: URI; a content: URI or a plain path throws
        // IllegalArgumentException, which reaches the catch in doWork and fails the whole job.
        val file = File(URI(path))
        if (!file.exists()) return null

        // Example: Photo.BMP becomes filesDir/compressed/Photo.jpg, while a name without a dot
        // gives null and the image is skipped.
        val compressedPath = getCompressedPath(file.name)
        if (compressedPath.isNullOrEmpty()) return null
        val compressed = ImageUtils.compressImage(context, Uri.parse(path), compressedPath)
        if (!compressed) return null

        val compressedFile = File(compressedPath)
        if (!compressedFile.exists()) return null
        return compressedFile
    }

    /** Compress a video attachment; returns null if path is null/missing or compression fails. */
    private fun compressVideo(path: String?): File? {
        if (path == null) return null
        val file = File(URI(path))
        if (!file.exists()) return null

        val compressedDir = compressedDir
        val name = getCompressedVideoName(file.name, compressedDir)
        // Compression errors are caught here, so a bad video is dropped and the feedback is still
        // sent with its images.
        val compressed = try {
            VideoCompressor.getInstance(applicationContext).compress(
                    Uri.parse(path), compressedDir, name, this)
        } catch (e: Exception) {
            Logger.log(TAG, "There was a problem while trying to compress video")
            e.printStackTrace()
            null
        }
        // Treats both false and the null from a caught exception as failure.
        if (compressed != true) return null

        val compressedFile = File("$compressedDir/$name")
        if (!compressedFile.exists()) return null
        return compressedFile
    }

    private fun submitFeedback(files: ArrayList<File>, subject: String) {
        Logger.log(TAG, "submitFeedback")
        // The JSON from the record travels as a form-data text part, and the attachments go as
        // separate parts.
        val subjectPart = RequestBody.create(MultipartBody.FORM, subject)
        val filesPart = buildMultipartParts(files)
        // NO_WRAP keeps the encoded email on one unbroken line.
        val base64Email = Base64.encodeToString(
                CredentialVault.getEmail().toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP)

        val feedbackService = ServiceProvider.feedbackService()
        val call = feedbackService.uploadFeedback(base64Email, subjectPart, filesPart)
        callResponseBody = call
        // execute blocks this worker thread until the response arrives; if the service returns no
        // call, the method ends with no notification.
        val response = call?.execute() ?: return
        // Both branches show a notification, but only success removes the stored record, so after
        // an error the record stays for a later attempt.
        if (response.isSuccessful) {
            Logger.log(TAG, "onResult(): successful")
            val successMsg = context.getString(R.string.success)
            NotificationHelper.getInstance(context).showFeedbackNotification(successMsg)

            // clean DB
            App.roomDb.settingsDao.deleteFeedback()
            EventBus.getDefault().post(PwEvents.ClearFeedbackFields())
        } else {
            val error = context.getString(R.string.failed)
            NotificationHelper.getInstance(context).showFeedbackNotification(error)
            Logger.log(TAG, "onResult(): unsuccessful")
        }
    }

    private fun buildMultipartParts(files : ArrayList<File>): Array<MultipartBody.Part?> {
        // Array indexes match file indexes; a file whose stream cannot be opened leaves a null
        // slot instead of shifting later parts.
        val filesPart = arrayOfNulls<MultipartBody.Part>(files.size)
        for (i in files.indices) {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                    applicationContext,
                    applicationContext.packageName + ".provider",
                    files[i]
            )
            val inputStream = applicationContext.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                val fileBody = FileRequestBody(this, inputStream)
                filesPart[i] = MultipartBody.Part.createFormData(
                        "files", files[i].name, fileBody
                )
            }
        }
        return filesPart
    }

    private fun createForegroundInfo(progress: String): ForegroundInfo {
        val channelId = "com.example.appCH_UPLOAD_FEEDBACK"
        val title = context.getString(R.string.uploading_feedback)
        val cancel = context.getString(R.string.cancel)

        // This PendingIntent can be used to cancel the worker
        val intent = WorkManager.getInstance(applicationContext)
                .createCancelPendingIntent(id)

        // FLAG_IMMUTABLE exists from API 23, so older versions get only FLAG_UPDATE_CURRENT. The
        // request code is the clock truncated to Int.
        val contentIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), SettingsActivity.newFeedbackIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), SettingsActivity.newFeedbackIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Ongoing, so the user cannot swipe it away. The Cancel action fires WorkManager's cancel
        // intent for this work id, which leads to onStopped.
        val notification = NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(progress)
                .setSmallIcon(NotificationHelper.getSmallIcon())
                .setOngoing(true) // Add the cancel action to the notification which can
                // be used to cancel the worker
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .setContentIntent(contentIntent)
                .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * Cancelling the stored call makes a blocked execute in submitFeedback end with an exception.
     */
    override fun onStopped() {
        super.onStopped()
        Logger.log(TAG, "onStopped!")
        Logger.log(TAG, "callResponseBody: $callResponseBody")
        callResponseBody?.cancel()
        NotificationHelper.getInstance(context).showFeedbackNotification("Failed")
    }

    private fun normalizeFileName(name: String): String? {
        if (name.contains(".")) {
            // Splits at the last dot and lowercases only the extension: archive.tar.GZ becomes
            // archive.tar.gz.
            var extension = name.substring(name.lastIndexOf(".") + 1).lowercase()
            val filename = name.substring(0, name.lastIndexOf("."))
            if (extension == "bmp") {
                extension = "jpg"
            }
            return "$filename.$extension"
        }
        return null
    }

    private fun getCompressedPath(name: String): String? {
        val outputFileName = normalizeFileName(name) ?: return null
        val outputPath = context.filesDir.toString() + "/compressed"
        val folder = File(outputPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return if (folder.exists()) {
            File(folder, outputFileName).absolutePath
        } else {
            null
        }
    }

    private fun getCompressedVideoName(videoUri: String, outputPath: String): String? {
        val outputFileName = toVideoFileName(videoUri)
        val folder = File(outputPath)
        if (!folder.exists()) {
            // mkdir creates only the last folder level, unlike mkdirs in getCompressedPath;
            // filesDir itself already exists.
            folder.mkdir()
        }
        return if (folder.exists()) {
            outputFileName
        } else {
            null
        }
    }

    fun toVideoFileName(fileName: String): String {
        return FileInfoResolver.getBaseName(fileName) + ".mp4"
    }

    companion object {
        private const val TAG = "UploadAdvancedFeedbackWorker"
        // Notification ID
        private const val NOTIFICATION_ID = 100
    }
}
