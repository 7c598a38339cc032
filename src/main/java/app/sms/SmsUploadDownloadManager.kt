/*
 * Schedules SMS uploads and MMS downloads as unique WorkManager jobs that wait for a network
 * connection. It also keeps an in-memory map of per-key status codes and posts a StatusEvent on
 * the default EventBus for each change. The cancel methods parse the key to an int, update
 * database rows, clear statuses through the failure handlers and then cancel the matching unique
 * work. getStatus reports 0 for any key it does not hold.
 */
package app.sms

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.workers.SmsDownloadWorker
import com.zenvavan.glocomgo.workers.SmsUploadWorker
import events.StatusEvent
import java.util.concurrent.ConcurrentHashMap
import app.chat.FileMessage
import org.greenrobot.eventbus.EventBus
import app.util.Logger

object SmsUploadDownloadManager {

    private val statuses = ConcurrentHashMap<String, Int>()

    fun enqueueSmsUpload(messageId: Int) {
        val data = Data.Builder().apply {
            putInt("KEY_SMS_UID", messageId)
        }.build()

        val constraints = Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.CONNECTED)
        }.build()

        val request = OneTimeWorkRequest.Builder(SmsUploadWorker::class.java).apply {
            setInputData(data)
            setConstraints(constraints)
            addTag("SMS_WORKER_TAG")
        }.build()

        val workManager = WorkManager.getInstance(App.getInstance())
        // REPLACE cancels any pending or running upload for the same id and starts this one. The
        // name must match the one cancelSms builds.
        workManager.enqueueUniqueWork("UNIQUE_SMS_" + messageId, ExistingWorkPolicy.REPLACE, request)
    }

    fun enqueueMmsDownload(messageId: Int) {
        // Status 0 is set and announced before the work is enqueued.
        updateStatus(messageId.toString(), 0)
        val data = Data.Builder().apply {
            putString("KEY_MMS_SLIDE_UID", messageId.toString())
        }.build()

        val constraints = Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.CONNECTED)
        }.build()

        val request = OneTimeWorkRequest.Builder(SmsDownloadWorker::class.java).apply {
            setInputData(data)
            setConstraints(constraints)
            addTag("SMS_WORKER_TAG")
        }.build()

        val workManager = WorkManager.getInstance(App.getInstance())
        // KEEP ignores a repeat request while a download for the same id still exists.
        workManager.enqueueUniqueWork("UNIQUE_MMS_" + messageId, ExistingWorkPolicy.KEEP, request)
    }

    @Synchronized
    fun cancelSms(key: String) {
        // A key that is not a number is logged and nothing is cancelled.
        val uid = try { key.toInt() } catch (ex : Exception) {
            ex.printStackTrace()
            return
        }

        val slides = App.roomDb.callHistoryDao.getAllByChatId(uid)
        slides?.forEach { slide ->
            if(slide.size != 2) {
                App.roomDb.callHistoryDao.resetStatus(slide.progress)
            }
            // Every slide, whatever its size, is reported as failed, which clears the status
            // stored under its progress value.
            onMmsUploadFailed(slide, "Canceled by user")
        }

        App.roomDb.logDao.countUnreadById(uid, 4)
        // The work name uses the raw key, so "012" parses to 12 for the database calls but cancels
        // "UNIQUE_SMS_012".
        WorkManager.getInstance(App.getInstance()).cancelUniqueWork("UNIQUE_SMS_" + key)
    }

    @Synchronized
    fun cancelMms(key: String) {
        val uid = try { key.toInt() } catch (ex : Exception) {
            ex.printStackTrace()
            return
        }

        onMmsDownloadFailed(key, "Canceled by the user")

        App.roomDb.callHistoryDao.resetStatus(uid)

        WorkManager.getInstance(App.getInstance()).cancelUniqueWork("UNIQUE_MMS_" + key)
    }

    fun updateStatus(key: String, status: Int) {
        statuses[key] = status
        EventBus.getDefault().post(StatusEvent(key))
    }

    private fun clearStatus(mmsSlideId: String) {
        // Listeners get an event carrying status 0 before the entry is removed. Reads give 0
        // either way.
        updateStatus(mmsSlideId, 0)
        statuses.remove(mmsSlideId)
    }

    fun getStatus(key: String): Int {
        return statuses[key] ?: 0
    }

    fun onMmsDownloadFailed(mmsSlideId: String, error: String) {
        Logger.log("SmsUploadDownloadManage", "MMS Slide download failed: $error")
        clearStatus(mmsSlideId)
    }

    fun onMmsUploadFailed(mmsSlide: FileMessage, error: String) {
        Logger.log("SmsUploadDownloadManage", "MMS Slide upload failed: $error")
        clearStatus(mmsSlide.progress.toString())
    }
}
