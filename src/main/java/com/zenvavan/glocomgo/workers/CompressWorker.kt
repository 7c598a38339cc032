/*
 * Runs as a WorkManager job keyed by the chat message uid in its input data. It loads the message
 * through the Room DAO and decides from its file info whether compression applies. It writes the
 * output under a name built from that uid, and on success saves the updated info back as JSON. A
 * missing uid or message and a stop return failure; a skipped or failed compression still returns
 * success.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.FileInfoResolver
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import com.zenvavan.glocomgo.utils.ImageUtils
import com.zenvavan.glocomgo.utils.video.VideoCompressor
import java.io.File

/**
 * First step of a compressed upload: writes a smaller copy of the message's image or video to the
 * app's compressed folder and records its path in the message's file info, where UploadWorker
 * picks it up. When compression fails the original is uploaded instead.
 */
class CompressWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val uid = inputData.getString(UploadWorker.KEY_CHAT_MSG_UID) ?: return Result.failure()
        val dao = App.roomDb.pwEventDao
        val message = dao.getByUid(uid) ?: return Result.failure()
        message.loadFileInfo()
        val info = message.localFileInfo ?: return Result.success()
        // A message without file info, one not marked for compression, or one that is neither
        // image nor video has nothing to do and reports success.
        if (!info.isCompressMedia || !(info.isImage || info.isVideo)) {
            return Result.success()
        }

        val dir = File(applicationContext.filesDir, COMPRESSED_DIR)
        if (!dir.exists()) dir.mkdirs()
        val base = FileInfoResolver.getBaseName(info.fileName) ?: uid
        // With base "clip" and uid "u1", a video becomes UNIQUE_PREFIX + "u1_clip.mp4". The
        // extension follows only isVideo, not the source name, so an image always gets ".jpg".
        val name = ChatFileWorkerManager.UNIQUE_PREFIX + uid + "_" + base + if (info.isVideo) ".mp4" else ".jpg"
        val target = File(dir, name)

        val done = try {
            if (info.isVideo) {
                VideoCompressor.getInstance(applicationContext).compress(Uri.parse(info.fileUri), dir.absolutePath, name, this)
            } else {
                ImageUtils.compressImage(applicationContext, Uri.parse(info.fileUri), target.absolutePath)
            }
        } catch (e: Exception) {
            // Any exception counts as not done, so the message keeps its original file.
            Logger.e(TAG, "compress failed: $e")
            false
        }
        // A stop may leave a partial output behind, so it is deleted before the failure is
        // returned.
        if (isStopped) {
            target.delete()
            return Result.failure()
        }
        if (done && target.exists()) {
            info.compressedPath = target.absolutePath
            info.fileSize = target.length()
            // Only a video's file name changes, to match the .mp4 output; an image keeps its
            // original name.
            if (info.isVideo) info.fileName = base + ".mp4"
            dao.updateMessageInfo(uid, App.getInstance().gson.toJson(info))
        } else {
            // A false result or a missing output leaves the stored info untouched, and any
            // leftover file is removed.
            target.delete()
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "CompressWorker"
        const val COMPRESSED_DIR = "compressed"
    }
}
