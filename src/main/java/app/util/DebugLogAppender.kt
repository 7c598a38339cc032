/*
 * Keeps a rotating set of text log files in the app's private "logFiles" directory and publishes
 * their details as a StateFlow. Creating, deleting, listing and exporting files all run as tasks
 * on one single-thread executor, so they happen one at a time in the order they were submitted.
 * The profile's latestLogFileName names the current file: createLogFile sets it, and removal reads
 * it. Every file is named "<app_name>-<uuid>.txt", and that UUID is how files are found, deleted
 * and exported.
 */
package app.util

import android.content.Context
import android.os.Environment
import com.zenvavan.glocomgo.pw.model.Profile
import com.masoudss.lib.R
import debug.model.LogFileInfoModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking

class DebugLogAppender(
    private val appContext: Context,
    private val profile: Profile
) {

    companion object {
        private const val TAG = "DebugLogAppender"
        /**
         * Once the listed files reach this count, trimLogFiles deletes the oldest one after
         * creating a new file.
         */
        private const val MAX_LOG_FILES = 3
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the files sorted oldest first by last-modified time; updateLogFileList rebuilds and
     * replaces the whole list on each refresh.
     */
    private val logFilesState = MutableStateFlow<List<LogFileInfoModel>>(emptyList())
    private val logFiles = logFilesState.asStateFlow()
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy")

    init {
        // This first scan runs on the constructing thread, not the executor, so the list is filled
        // before any queued task runs.
        updateLogFileList()
    }

    /**
     * Create a new log file and delete an old one once the limit is reached
     */
    private fun trimLogFiles() {
        val createdLogFile = createLogFile()
        // The check uses the list from the previous refresh, which does not yet hold the new file;
        // e.g. with 3 listed files the first (oldest) is deleted, and the refreshed list again
        // holds 3.
        if (logFilesState.value.size == MAX_LOG_FILES) {
            val leaseLogFile = logFilesState.value.first()
            deleteLogFile(leaseLogFile.uid)
        }

        // Passing the new file keeps it last in the list, even if its timestamp ties with an older
        // file's.
        updateLogFileList(createdLogFile)
    }

    /**
     * Delete log file and create new one if deleted log file was the current log file.
     */
    private fun removeLogFileAndRefresh(logFileId: UUID) {
        val currentLogFileName =
            "${appContext.getString(R.string.app_name)}-${logFileId}.txt"

        // Delete the current log file and create another one
        if (profile.latestLogFileName == currentLogFileName) {
            // Creating the replacement before deleting means the profile never names a file that
            // has been removed.
            createLogFile()
        }

        deleteLogFile(logFileId)
        updateLogFileList()
    }


    /**
     * Delete log file.
     */
    private fun deleteLogFile(uuid: UUID) {
        val logFilesDir = appContext.getDir("logFiles", Context.MODE_PRIVATE)

        val logFile = File(
            "${logFilesDir.absolutePath}/${appContext.getString(R.string.app_name)}-${uuid}.txt"
        )

        if (logFile.exists()) {
            logFile.delete()
        }
    }

    /**
     * Copy the log file to Downloads so it can be exported.
     */
    private fun downloadLogFileToExternalStorage(
        logFileId: UUID,
        channel: Channel<Boolean>
    ) {
        // Exactly one value is sent on every path, including the exception path, so a receiver
        // waiting for one result always gets it.
        try {
            val logFilePath =
                getLogFilesDirectory() + "/${appContext.getString(R.string.app_name)}-${logFileId}.txt"
            val sourceLogFile = File(logFilePath)

            if (sourceLogFile.exists()) {
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    val dest =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val destinationLogFile =
                        File(
                            dest.toString() + "/${appContext.getString(R.string.app_name)}" +
                                "/${appContext.getString(R.string.app_name)}-${logFileId}.txt"
                        )
                    // Overwrites any earlier copy at Downloads/<app_name>/<app_name>-<uuid>.txt;
                    // copyTo creates the missing parent directories.
                    sourceLogFile.copyTo(destinationLogFile, true)
                    // The send blocks the executor thread until the caller receives, so later
                    // queued tasks wait until then.
                    runBlocking {
                        channel.send(true)
                    }
                } else {
                    runBlocking {
                        channel.send(false)
                    }
                }
            } else {
                runBlocking {
                    channel.send(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.log(TAG, "Unable to download log to external storage ")
            runBlocking {
                channel.send(false)
            }
        }
    }

    private fun getCurrentLogFilePath(): String {
        val logFilesDir = appContext.getDir("logFiles", Context.MODE_PRIVATE)
        return File("${logFilesDir.absolutePath}/${profile.latestLogFileName}").absolutePath
    }

    private fun createLogFile(): File {
        val newLogFileName =
            "${appContext.getString(R.string.app_name)}-${UUID.randomUUID()}.txt"
        // Must be set before getCurrentLogFilePath is called, because that method builds the path
        // from this name.
        profile.latestLogFileName = newLogFileName

        val logFile = File(getCurrentLogFilePath())
        // appendText creates the file, so it exists and has content before the list is refreshed.
        logFile.appendText("Log file created\n")

        return logFile
    }

    private fun updateLogFileList(newLogFile: File? = null) {
        val logs = arrayListOf<LogFileInfoModel>()
        val logFilesDir = getLogFilesDirectory()
        // walkTopDown also yields the directory itself and the contents of any subdirectory; the
        // isFile check skips directories.
        val logFiles = File(logFilesDir).walkTopDown()

        logFiles.forEach { file ->
            if (file.isFile) {
                if (newLogFile == null || newLogFile != file) {
                    // Parses the text between "<app_name>-" and ".txt" as the file's UUID;
                    // UUID.fromString throws for any file named another way.
                    val uid = UUID.fromString(
                        file.name.substringAfter("${appContext.getString(R.string.app_name)}-")
                            .substringBefore(".txt")
                    )

                    // Size is in whole kilobytes by integer division: 1500 bytes gives "1 Kb", and
                    // anything under 1024 bytes gives "0 Kb".
                    val logFileInfoModel = LogFileInfoModel(
                        uid,
                        file.name,
                        dateFormat.format(Date(file.lastModified())),
                        "${file.length() / 1024} Kb",
                        file.lastModified()
                    )
                    logs.add(logFileInfoModel)
                }
            }
        }
        if (logs.size > 1) {
            logs.sortWith(LogFileComparator())
        }

        if (newLogFile != null) {
            val uid = UUID.fromString(
                newLogFile.name.substringAfter("${appContext.getString(R.string.app_name)}-")
                    .substringBefore(".txt")
            )

            val logFileInfoModel = LogFileInfoModel(
                uid,
                newLogFile.name,
                dateFormat.format(
                    Date(newLogFile.lastModified())
                ),
                "${newLogFile.length() / 1024} Kb",
                newLogFile.lastModified()
            )
            logs.add(logFileInfoModel)
        }

        // Assigning the list publishes it to getLogFiles collectors; StateFlow emits nothing when
        // the new list equals the previous one.
        logFilesState.value = logs.toList()
    }

    /**
     * Create a new log file and drop an old one if needed
     */
    fun trimLogFilesAsync() {
        executor.execute {
            trimLogFiles()
        }
    }

    /**
     * Delete log file
     */
    fun removeLogFile(logFileId: UUID) {
        executor.execute {
            removeLogFileAndRefresh(logFileId)
        }
    }

    /**
     * Copy the log file into the downloads directory so it can be exported.
     */
    fun exportLogFile(logFileId: UUID): Channel<Boolean> {
        // The default capacity makes this a rendezvous channel, so the caller must receive one
        // value or the executor stays blocked.
        val channel = Channel<Boolean>()

        executor.execute {
            downloadLogFileToExternalStorage(logFileId, channel)
        }

        return channel
    }

    /**
     * Get log files directory in the private application storage.
     */
    fun getLogFilesDirectory(): String {
        val logsDir = appContext.getDir("logFiles", Context.MODE_PRIVATE)
        return logsDir.absolutePath
    }

    /**
     * Get log files list from private application storage
     */
    fun getLogFiles(): StateFlow<List<LogFileInfoModel>> {
        return logFiles
    }

    /**
     * Refresh log files list
     */
    fun reloadLogFiles() {
        executor.execute {
            updateLogFileList()
        }
    }

    /**
     * Sorts ascending by timestamp, so the oldest file comes first and is the one trimLogFiles
     * deletes.
     */
    class LogFileComparator : java.util.Comparator<LogFileInfoModel> {
        override fun compare(o1: LogFileInfoModel, o2: LogFileInfoModel): Int {
            return compareValues(
                o1.lastModificationTimeStamp,
                o2.lastModificationTimeStamp
            )
        }
    }
}
