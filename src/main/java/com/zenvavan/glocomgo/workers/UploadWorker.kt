/*
 * Runs as a WorkManager job that loads the message and picks the compressed copy if its file still
 * exists, or else the original URI. It streams the file through ProgressRequestBody, whose
 * callbacks come back to onProgress. After a successful answer, every affected row has its body
 * and status written before any SendMessage is posted, with progress 100 set in between. Any
 * failure sets the main message's status back to 0 and is reported through onUploadFailed.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chat.ChatMessage
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.api.ProgressRequestBody
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Uploads the file of the chat message under "chatmsguid" (the compressed copy when CompressWorker
 * made one), stores the server's answer as the message body and posts SendMessage. With
 * KEY_CHAT_MESSAGE_DUPLICATES the other messages of its duplicate group get the same body and are
 * sent too.
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params), ProgressRequestBody.ProgressListener {

    override fun doWork(): Result {
        val uid = inputData.getString(KEY_CHAT_MSG_UID) ?: return Result.failure()
        val withDuplicates = inputData.getBoolean(KEY_CHAT_MESSAGE_DUPLICATES, false)
        val dao = App.roomDb.pwEventDao
        val message = dao.getByUid(uid) ?: return Result.failure()
        message.loadFileInfo()
        val info = message.localFileInfo // loadFileInfo reads "file" messages only; a voice message keeps its file info the same way
            ?: message.messageInfo?.let { App.getInstance().gson.fromJson(it, com.zenvavan.glocomgo.ui.chat.LocalFileInfo::class.java) }
        // Neither source gave file info, so the failure is reported without touching the transfer
        // status.
        if (info == null) {
            ChatFileWorkerManager.getInstance().onUploadFailed(message, "No file")
            return Result.failure()
        }

        dao.updateFileTransferStatus(uid, 1)
        try {
            val compressed = info.compressedPath
            // A compressed path whose file was removed falls back to the original URI and its
            // recorded size. This keeps the URI and the size from the same source.
            val uri = if (compressed != null && File(compressed).exists()) Uri.fromFile(File(compressed)) else Uri.parse(info.fileUri)
            val size = if (compressed != null && File(compressed).exists()) File(compressed).length() else info.fileSize
            val stream = applicationContext.contentResolver.openInputStream(uri)

            val fileBody = ProgressRequestBody(uid, stream, size, this, this)
            val call = ApiClient.getInstance().fileService().uploadFile(info.fileName, fileBody)
            // The body is built before the call exists, so the call is handed to it afterwards.
            fileBody.setCall(call)

            val response = call.execute()
            val uploaded = response.body()
            // An HTTP error or an empty body ends the upload, with the status code as the reason.
            if (!response.isSuccessful || uploaded == null) {
                dao.updateFileTransferStatus(uid, 0)
                ChatFileWorkerManager.getInstance().onUploadFailed(message, "HTTP " + response.code())
                return Result.failure()
            }

            val body = App.getInstance().gson.toJson(uploaded)
            Logger.log(TAG, "uploaded $uid: $body")
            val messages = ArrayList<ChatMessage>()
            messages.add(message)
            // Duplicates are found by row id through serverInfoDao. The row with this uid is
            // skipped because it is already first in the list.
            if (withDuplicates) {
                val rowIds = App.roomDb.serverInfoDao.findIdsByUid(uid)
                if (rowIds != null && rowIds.isNotEmpty()) {
                    for (other in dao.getByIds(rowIds)) {
                        if (other.uid != uid) messages.add(other)
                    }
                }
            }
            // Every message, the original and its duplicates, gets the same JSON body both in
            // memory and in the database, and its status goes to 0.
            for (m in messages) {
                m.body = body
                m.uploadResponse = uploaded
                dao.updateBody(m.uid, body)
                dao.updateFileTransferStatus(m.uid, 0)
            }
            ChatFileWorkerManager.getInstance().setProgress(uid, 100)
            // Posting comes last, so each SendMessage carries a message whose body is already
            // stored.
            for (m in messages) {
                EventBus.getDefault().post(PwEvents.SendMessage(m))
            }
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Only the main message's status is reset here; duplicates are touched only after a
            // successful upload.
            dao.updateFileTransferStatus(uid, 0)
            ChatFileWorkerManager.getInstance().onUploadFailed(message, if (isStopped) "Worker stopped!" else e.toString())
            return Result.failure()
        }
    }

    override fun onProgress(uuid: String?, newProgress: Int) {
        // Progress that arrives after a stop is dropped.
        if (!isStopped && uuid != null) {
            ChatFileWorkerManager.getInstance().setProgress(uuid, newProgress)
        }
    }

    companion object {
        private const val TAG = "UploadWorker"

        // Keys for input data (as ChatFileWorkerManager writes them)
        const val KEY_CHAT_MSG_UID = "chatmsguid"
        /**
         * KEY_CHAT_MSG_UID is also read by CompressWorker and DownloadWorker.
         */
        const val KEY_CHAT_MESSAGE_DUPLICATES = "KEY_CHAT_MESSAGE_DUPLICATES"
    }
}
