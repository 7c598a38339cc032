/*
 * Background job that frees space taken by chat media in the app's internal_media folder and its
 * private voice-messages directory. doWork picks the mode from the request's tags. One-time
 * requests empty both folders and report the freed size in a toast, unless the request is the
 * logout one. Periodic requests read the CLEAR_WHEN preference and either remove files past an age
 * or wipe both folders once their combined size passes a limit. Periodic runs stop early while the
 * chat message store returns a session, and sizes are measured from the folders' direct children
 * only.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import app.util.Logger
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class ClearMediaStorageWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object

    /**
     * Toasts have to be shown from the main thread, so the message is posted through the app's
     * main-thread executor. A zero total selects the already-empty text instead of a size.
     */
    private fun scheduleFreedSpaceToast(totalFreed: Long) {
        App.instance.executors.mainThread().execute {
            val context = App.instance.baseContext
            context?.let {
                val toastMessage = if (totalFreed > 0) {
                    context.getString(R.string.amount_freed_up, formatFileSize(totalFreed))
                } else {
                    context.getString(R.string.internal_media_already_empty)
                }

                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each file's length is added before the file is deleted, to total the space freed. The result
     * is always false, which doWork turns into success.
     */
    private fun clearMediaFiles(skipToast: Boolean): Boolean {
        // Delete files from the internal media folder
        val folderName = "internal_media"
        val path = applicationContext.filesDir.path
        val internalMediaFolderPath = "$path/$folderName"
        val internalMediaFolder = File(internalMediaFolderPath)

        // Delete files from the voice messages folder
        val folder = applicationContext.getDir("voice-messages", Context.MODE_PRIVATE)

        var totalFreed = 0L

        if (internalMediaFolder.exists()) {
            internalMediaFolder.listFiles()?.forEach { file ->
                totalFreed += file.length()
                file.delete()
            }
        }

        folder.listFiles()?.forEach { audio ->
            totalFreed += audio.length()
            audio.delete()
        }

        if (!skipToast) {
            // Display toast message
            scheduleFreedSpaceToast(totalFreed)
        }

        return false
    }


    private fun clearAccordingToSetting(): Boolean {
        // With readAgain false, the XML defaults are written only if they were never applied, so a
        // value the user already chose for CLEAR_WHEN is kept.
        PreferenceManager.setDefaultValues(
            App.instance.baseContext,
            R.xml.preferences_storage_and_media,
            false
        )
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            App.instance.baseContext
        )
        // A missing key reads as an empty string, which matches no branch below, so nothing is
        // cleared.
        val clearStorage = sharedPreferences.getString("CLEAR_WHEN", "")
        Logger.d(ClearMediaStorageWorker::class.java.simpleName, "doWork: value:  $clearStorage")
        clearStorage?.let {
            when (it) {
                "0" -> { //after one week
                    // 604800 seconds is 7 × 24 × 3600, and the four-week case passes 2,419,200.
                    deleteOlderThan(604800)
                }
                "1" -> { //after four weeks
                    deleteOlderThan(604800 * 4)
                }
                "2" -> { //exceed limit of 1GB
                    // The limits are decimal: 1,000,000,000 and 5,000,000,000 bytes.
                    clearIfExceedsLimit(1000000000)
                }
                "3" -> { //exceed limit of 5GB
                    clearIfExceedsLimit(5000000000)
                }

            }
        }

        return false
    }

    private fun deleteOlderThan(seconds: Int) {
        // Delete old files from the internal media and voice messages folders
        val folderName = "internal_media"
        val path = applicationContext.filesDir.path
        val internalMediaFolderPath = "$path/$folderName"
        val internalMediaFolder = File(internalMediaFolderPath)
        val folder = applicationContext.getDir("voice-messages", Context.MODE_PRIVATE)
        // Times are compared in whole seconds. A file is removed only when its last change is
        // strictly before now minus the age, so with 604800 a file changed exactly seven days ago
        // survives.
        val currentDate = System.currentTimeMillis() / 1000
        if (internalMediaFolder.exists()) {
            internalMediaFolder.listFiles()?.forEach { file ->
                val lastModifiedInSec = file.lastModified() / 1000
                if ((currentDate - seconds) > lastModifiedInSec) {
                    file.delete()
                }

            }
        }

        folder.listFiles()?.forEach { audio ->
            val lastModifiedInSec = audio.lastModified() / 1000
            if ((currentDate - seconds) > lastModifiedInSec) {
                audio.delete()
            }
        }
    }

    private fun clearIfExceedsLimit(limitInBytes: Long) {

        // Get the internal media folder
        val folderName = "internal_media"
        val path = applicationContext.filesDir.path
        val internalMediaFolderPath = "$path/$folderName"
        val internalMediaFolder = File(internalMediaFolderPath)

        // Get the voice messages folder
        val folder = applicationContext.getDir("voice-messages", Context.MODE_PRIVATE)

        // Calculate the combined size of both folders
        var totalFolderSize = getFolderSize(folder)
        // The voice-messages directory is always counted because getDir creates it when it is
        // absent. internal_media is added only if it exists.
        if (internalMediaFolder.exists()) {
            totalFolderSize += getFolderSize(internalMediaFolder)
        }

        // Check if the total size exceeds the limit
        if (totalFolderSize > limitInBytes) {
            // Clear both folders
            if (internalMediaFolder.exists()) {
                // deleteRecursively removes each folder itself along with everything inside it.
                // For example, 600 MB plus 500 MB against the 1 GB limit wipes both folders, while
                // a total exactly equal to the limit does not.
                internalMediaFolder.deleteRecursively()
            }
            folder.deleteRecursively()
        }
    }

    /**
     * Sums only the lengths of the folder's immediate entries. If listFiles returns null, the size
     * is 0.
     */
    private fun getFolderSize(folder: File): Long {
        var folderSize = 0L
        Logger.d(
            ClearMediaStorageWorker::class.java.simpleName,
            "getFolderSize: folderSize: ${folder.listFiles()?.size}"
        )
        folder.listFiles()?.forEach { file: File ->
            folderSize += file.length()
        }
        return folderSize
    }


    /**
     * Uses decimal units and two decimals rounded half-even, with no space before the unit. For
     * example, 1,500,000 bytes falls in the MB branch, and 1,500,000 / 1,000,000 = 1.5 gives
     * "1.50MB", while 999 gives "999.00B".
     */
    private fun formatFileSize(sizeInBytes: Long): String {
        val divisor: Double
        val unit: String
        when {
            sizeInBytes < 1000 -> { // Less than 1000 B
                divisor = 1.0
                unit = "B"
            }

            sizeInBytes < 1000 * 1000 -> { // Less than 1000 KB
                divisor = 1000.0
                unit = "KB"
            }

            sizeInBytes < 1000 * 1000 * 1000 -> { // Less than 1000 MB
                divisor = 1000.0 * 1000.0
                unit = "MB"
            }

            else -> { // 1 GB or more
                divisor = 1000.0 * 1000.0 * 1000.0
                unit = "GB"
            }
        }

        val formattedSize = BigDecimal(sizeInBytes / divisor)
            .setScale(2, RoundingMode.HALF_EVEN)
        return "$formattedSize$unit"
    }


    override fun doWork(): Result {
        Logger.d(ClearMediaStorageWorker::class.java.simpleName, "doWork: ")

        if (tags.contains("CLEAR_STORAGE_ONE_TIME_TAG") || tags.contains("CLEAR_STORAGE_ONE_TIME_LOG_OUT_TAG")) {
            // The logout tag is passed as skipToast, so only the plain one-time request shows the
            // freed-space toast.
            return if (clearMediaFiles(tags.contains("CLEAR_STORAGE_ONE_TIME_LOG_OUT_TAG"))) {
                Result.failure()
            } else {
                Result.success()
            }
        } else if (tags.contains("CLEAR_STORAGE_PERIODIC_TAG")) {

            if (App.roomDb.chatMessageDao
                    .getSession() != null
            ) { // skip periodic clearing while pending items remain
                return Result.failure()
            }
            return if (clearAccordingToSetting()) {
                Result.failure()
            } else {
                Result.success()
            }
        }
        // A request carrying none of the three tags does nothing and still reports success.
        return Result.success()
    }
}
