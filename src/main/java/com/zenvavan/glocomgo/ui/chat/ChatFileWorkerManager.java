/*
 * Schedules chat file transfers as WorkManager jobs named after the message uid, and keeps each
 * message's transfer progress in memory for the UI. Uploads and downloads are enqueued as unique
 * work under that uid, so a new upload replaces an older one and a new download is dropped while
 * one is pending. Workers and callers report through setProgress and the
 * onUploadFailed/onDownloadFailed callbacks. These update the shared progress map and post a
 * ChatFileProgressEvent, so subscribers can re-read getProgress. Several methods read state
 * through the static instance field rather than this, so getInstance must have run before they are
 * called.
 */
package com.zenvavan.glocomgo.ui.chat;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.workers.CompressWorker;
import com.zenvavan.glocomgo.workers.DownloadWorker;
import com.zenvavan.glocomgo.workers.UploadWorker;

import app.chat.ChatMessage;
import events.ChatFileProgressEvent;
import app.util.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;

import androidx.work.Constraints;
import androidx.work.WorkManager;

public class ChatFileWorkerManager {


    /**
     * Log tag used by every Logger call in this class.
     */
    public static final String TAG = "t2";

    /**
     * Tag attached to every request built here (compress, upload and download).
     */
    public static String WORKER_TAG = "appworkers";
    public static String UNIQUE_PREFIX = "GCF_";


    /**
     * Created lazily by getInstance and never reset.
     */
    private static ChatFileWorkerManager instance;


    /**
     * Written only by setActive and read by isActive; nothing else here changes it.
     */
    private boolean active = false;
    /**
     * Last reported progress per message uid. It is concurrent because setProgress and getProgress
     * are not synchronized and may be called from worker threads.
     */
    private ConcurrentHashMap<String, Integer> progressMap = new ConcurrentHashMap<>();

    /**
     * Cancels the unique work for msgUid, prunes finished work records, then decides whether the
     * message should be reported as failed.
     */
    private void cancelPendingWork(String msgUid) {

        WorkManager.getInstance(App.getInstance()).cancelUniqueWork(msgUid);

        // The work-info future is requested after cancelUniqueWork, so it reflects the cancel
        // request.
        Future<List<WorkInfo>> infos = WorkManager.getInstance(App.getInstance()).getWorkInfosForUniqueWork(msgUid);
        WorkManager.getInstance(App.getInstance()).pruneWork();


        // A pending future is waited on, which blocks the caller, and the message is failed only
        // for entries that came back CANCELLED. A future that had already completed or been
        // cancelled fails the message without inspecting the result.
        if (!infos.isDone() && !infos.isCancelled()) {
            try {
                List<WorkInfo> list = infos.get();
                Logger.debug(TAG, "cancel: LF returned " + list);
                if (list != null) {

                    for (WorkInfo w : list) {
                        Logger.debug(TAG, "cancel: LF w: " + w.toString());
                        if (w.getState() != null && w.getState().equals(WorkInfo.State.CANCELLED)) {
                            // This can run once per cancelled request, for example twice for a
                            // compress-then-upload chain; cancelMessage re-reads the stored
                            // message each time.
                            cancelMessage(msgUid);
                        }
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            cancelMessage(msgUid);
        }
    }


    /**
     * Runs on the disk IO executor because it reads Room. It notifies the sync manager only when
     * the message exists, is not sent and its status is not already "failed".
     */
    private void cancelMessage(final String msgUid) {
        App.getInstance().getExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "cancel run: " + msgUid);
                ChatMessage message = App.getInstance().roomDb.getPwEventDao().getByUid(msgUid);
                if (message != null && !message.isSent() && !"failed".equals(message.status))
                    ChatSyncManager.getInstance().notifyFailedMessage(message);
            }
        });
    }

    /**
     * Resets progress to 0, which posts an event, then builds an upload request that waits for a
     * connected network. Both the compress and upload requests receive the same input: the message
     * uid and the duplicates flag.
     */
    private void enqueueUpload(ChatMessage chatMessage, boolean withDuplicates) {
        setProgress(chatMessage.uid, 0);
        Data inputData = new Data.Builder()
                .putString("chatmsguid", chatMessage.uid)
                .putBoolean("KEY_CHAT_MESSAGE_DUPLICATES", withDuplicates)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(WORKER_TAG)
                .build();

        // The compress step carries no network constraint, so it can run offline. The chained
        // upload then waits for connectivity. REPLACE cancels any earlier chain for this uid.
        if (chatMessage.localFileInfo != null && chatMessage.localFileInfo.compressMedia) {
            OneTimeWorkRequest compressWorkRequest = new OneTimeWorkRequest.Builder(CompressWorker.class)
                    .setInputData(inputData)
                    .addTag(WORKER_TAG)
                    .build();

            // Compress first, then upload
            WorkManager.getInstance(App.getInstance())
                    .beginUniqueWork(chatMessage.uid, ExistingWorkPolicy.REPLACE, compressWorkRequest)
                    .then(uploadWorkRequest)
                    .enqueue();

        } else {
            WorkManager.getInstance(App.getInstance())
                    .enqueueUniqueWork(chatMessage.uid, ExistingWorkPolicy.REPLACE, uploadWorkRequest);
        }

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static ChatFileWorkerManager getInstance() {

        if (instance != null) return instance;

        instance = new ChatFileWorkerManager();
        return instance;
    }


    /**
     * Setting 0 first posts a progress event, so observers refresh before the entry is removed.
     * Afterwards getProgress returns 0.
     */
    private void clearProgress(String msgUid) {
        setProgress(msgUid, 0);
        instance.progressMap.remove(msgUid);
    }

    /**
     * When the server-info table maps msgUid to more than one row id, the message is failed
     * locally first, then countByIds is checked. Only when it returns 0 are the messages for those
     * ids loaded; the last one in the list has its work cancelled and its server-info row deleted.
     * Null, empty or single-entry rowIds go straight to cancelPendingWork.
     */
    public synchronized void cancel(String msgUid) {
        Logger.debug(TAG, "cancel: " + msgUid);
        long[] rowIds = App.getInstance().roomDb.getServerInfoDao().findIdsByUid(msgUid);
        if (rowIds != null && rowIds.length > 1) {
            onUploadFailed(App.getInstance().roomDb.getPwEventDao().getByUid(msgUid), "Canceled by user");

            int deleted = App.getInstance().roomDb.getPwEventDao().countByIds(rowIds);
            if (deleted == 0) {
                List<ChatMessage> messages = App.getInstance().roomDb.getPwEventDao().getByIds(rowIds);
                cancelPendingWork(messages.get(messages.size() - 1).uid);
                App.roomDb.getServerInfoDao().deleteByMessageId(messages.get(messages.size() - 1).rowId);
            }
        } else {
            cancelPendingWork(msgUid);
        }
    }


    /**
     * KEEP leaves an already queued or running download for this uid in place and ignores the new
     * request. Progress is still reset to 0 and an event is posted.
     */
    public synchronized void enqueueDownload(String chatMsgUid) {

        setProgress(chatMsgUid, 0);

        Data data = new Data.Builder()
                .putString("chatmsguid", chatMsgUid)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag(WORKER_TAG)
                .build();

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(chatMsgUid, ExistingWorkPolicy.KEEP, request);

    }

    /**
     * Enqueues with KEY_CHAT_MESSAGE_DUPLICATES set to false.
     */
    public synchronized void upload(ChatMessage chatMessage) {

            enqueueUpload(chatMessage,false);

    }

    /**
     * Same as upload, but the worker input carries KEY_CHAT_MESSAGE_DUPLICATES set to true.
     */
    public synchronized void uploadWithDuplicates(ChatMessage chatMessage) {

        enqueueUpload(chatMessage,true);
    }

    /**
     * Unknown uids read as 0, the same value a transfer that has just been enqueued reports.
     */
    public int getProgress(String msgUid) {
        Integer p = instance.progressMap.get(msgUid);
        return p == null ? 0 : p;
    }

    public synchronized boolean isActive() {
        return instance.active;
    }

    /**
     * Logs the error, clears tracked progress and passes the message to the sync manager as
     * failed. chatMessage must be non-null because its uid is read.
     */
    public void onUploadFailed(ChatMessage chatMessage, String msg) {
        Logger.error(TAG, "Chat File Upload Failed: " + msg);
        clearProgress(chatMessage.uid);
        ChatSyncManager.getInstance().notifyFailedMessage(chatMessage);

    }

    /**
     * Besides clearing progress, this writes file transfer status 0 for the message to Room on the
     * calling thread.
     */
    public void onDownloadFailed(String chatMsgUid, String msg) {
        Logger.error(TAG, "Chat File download Failed: " + msg);
        clearProgress(chatMsgUid);
        App.getInstance().roomDb.getPwEventDao().updateFileTransferStatus(chatMsgUid, 0);
    }

    public void setActive(boolean v) {
        instance.active = v;
    }

    /**
     * The event carries only the uid, so subscribers must call getProgress to read the value
     * stored here first.
     */
    public void setProgress(String msgUid, int progress) {
        instance.progressMap.put(msgUid, progress);
        EventBus.getDefault().post(new ChatFileProgressEvent(msgUid));
    }
}
