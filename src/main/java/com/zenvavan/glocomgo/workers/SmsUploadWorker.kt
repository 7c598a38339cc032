/*
 * Uploads every slide of one SMS in turn and then triggers the send. Each record from
 * getAllByType(uid) that is not in the size-2 state is marked transferring. Its local content URI
 * is streamed through a ProgressRequestBody whose callbacks arrive at onProgress, and on success
 * the response body is stored as the record's content in JSON. The first failure marks that slide
 * failed, calls countUnreadById(uid, 4) and ends the loop. If all slides succeed,
 * countUnreadById(uid, 1) is called and a SendSms event carrying the SMS and the slides is posted.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.sms.SmsUploadDownloadManager
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.api.ProgressRequestBody
import com.zenvavan.glocomgo.pw.model.PwEvents
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class SmsUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params), ProgressRequestBody.ProgressListener {

    @Throws(IOException::class)
    override fun doWork(): Result {
        val input = inputData ?: return Result.failure()

        // The default of -1 stands for a missing key, which ends in failure.
        val uid = input.getInt(KEY_SMS_UID, -1)
        if (uid < 0) {
            return Result.failure()
        }
        val files = App.roomDb.callHistoryDao.getAllByType(uid) ?: return Result.failure()

        for (fileUpload in files) {
            // Slides in the size-2 state are not sent again, but they are still part of the files
            // passed in the event.
            if (fileUpload.size == 2) {
                continue
            }

            App.roomDb.callHistoryDao.markTransferring(fileUpload.progress)
            val uri = Uri.parse(fileUpload.localFilePath)
            val stream = applicationContext.contentResolver.openInputStream(uri)

            val fileBody = ProgressRequestBody(fileUpload.progress.toString(), stream, fileUpload.timestamp, this, this)
            val call = ApiClient.getInstance().fileService().uploadFile(fileUpload.fileName, fileBody)
            fileBody.setCall(call)

            // An IOException on a stopped worker returns failure without changing any record.
            val response = try {
                call.execute()
            } catch (e: IOException) {
                // A user cancel (cancelSms) has already reset the slides and the SMS.
                if (isStopped) return Result.failure()
                App.roomDb.callHistoryDao.markFailed(fileUpload.progress)

                // In case of error: update to error status
                App.roomDb.logDao.countUnreadById(uid, 4)
                // Upload errors return success, not failure, so WorkManager does not retry the
                // work.
                return Result.success()
            }
            // A non-success response or a null body is handled the same way as an IOException.
            if (!response.isSuccessful || response.body() == null) {
                App.roomDb.callHistoryDao.markFailed(fileUpload.progress)

                // In case of error: update to error status
                App.roomDb.logDao.countUnreadById(uid, 4)
                return Result.success()
            }

            Logger.log("SmsWorker", "MMS_SLIDE_" + fileUpload.progress + " " + response.body())
            val j  = App.getInstance().gson.toJson(response.body())
            fileUpload.content = j
            App.roomDb.callHistoryDao.updateContent(fileUpload.progress, fileUpload.content)
        }

        // Upload done! Send SMSS
        App.roomDb.logDao.countUnreadById(uid, 1)
        val sms = App.roomDb.logDao.findById(uid)
        val event = PwEvents.SendSms(sms, files)
        EventBus.getDefault().post(event)

        return Result.success()
    }

    /**
     * Progress for a slide is keyed by the progress string given to ProgressRequestBody and is
     * forwarded only while the worker runs.
     */
    override fun onProgress(uuid: String?, newProgress: Int) {
        Logger.log(TAG, "uuid: $uuid, newProgress: $newProgress")

        if (!this.isStopped) {
            SmsUploadDownloadManager.updateStatus(uuid!!, newProgress)
        }
    }

    companion object {
        private val TAG = "SmsWorker"

        // Keys for input data
        const val KEY_SMS_UID = "KEY_SMS_UID"
    }
}
