package app.chat;

import androidx.paging.DataSource;
import com.zenvavan.glocomgo.App;

import java.util.List;

/**
 * Message queries. Subclasses supply the abstract ones, and the concrete helpers build on them.
 */
public abstract class ChatMessageDao {

    /**
     * Not final, so any code can change the page size.
     */
    public static int PAGE_SIZE = 20;

    /**
     * Returns 0 when no message lies before firstUnreadRowId.
     */
    public int countUnreadAfter(long firstUnreadRowId) {
        ChatMessage anchor = getLatestBefore(firstUnreadRowId);
        if (anchor == null) {
            return 0;
        }
        long timestamp = anchor.sentTimestamp;

        // If a message exists at or after the anchor time, rows are marked read up to its
        // timestamp first. The count then starts from a freshly fetched anchor.
        ChatMessage selfOutgoing = getAtOrAfter(anchor.chatId, timestamp);
        if (selfOutgoing == null) {
            return countInChatAfter(anchor.chatId, timestamp);
        }
        long exclusive = selfOutgoing.sentTimestamp;
        markReadUpTo(firstUnreadRowId, exclusive);
        // Looked up again because markReadUpTo runs first.
        anchor = getLatestBefore(firstUnreadRowId);
        if (anchor == null) {
            return 0;
        }
        return countInChatAfter(anchor.chatId, anchor.sentTimestamp);
    }

    /**
     * Returns 0 for an unknown uid.
     */
    public int countAfterMessage(String uid) {
        ChatMessage message = getByUid(uid);
        if (message != null) {
            return countInChatAfter(message.chatId, message.sentTimestamp);
        }
        return 0;
    }

    // Inserts received messages; ones that already exist are updated by uid. Returns how many were saved.
    public int mergeReceived(List<ChatMessage> received) {
        int saved = 0;

        for (ChatMessage message : received) {
            // A message that already has a row counts as saved without being written.
            if (getRowIdOf(message) > 0) {
                saved++;
                continue;
            }

            // Messages with no stored uid are skipped and not counted, so nothing new is inserted
            // here.
            ChatMessage existing = getByUid(message.uid);
            if (existing != null) {
                // Only these fields come from the received copy. type, from, messageInfo and
                // localFilePath keep their local values.
                existing.status = message.status;
                existing.body = message.body;
                existing.deleted = message.deleted;
                existing.sentTimestamp = message.sentTimestamp;
                // The merged row is marked clean so it matches the received copy.
                existing.isDirty = false;
                existing.replyMessageId = message.replyMessageId;

                if (saveMessage(existing) > 0) {
                    saved++;
                }
            }
        }

        return saved;
    }

    /**
     * The read status is set to seen even when the message is not stored locally. The chat read
     * marker moves only when it is.
     */
    public void markSeen(String sessionId, String uid) {
        ChatMessage message = App.getInstance().roomDb.getPwEventDao().getByUid(uid);
        App.getInstance().roomDb.getPwEventDao().updateStatus(uid, "seen");
        if (message != null) {
            markReadUpTo(message.chatId, message.sentTimestamp);
        }
    }

    public abstract int deleteByIds(long[] ids);

    public abstract int updateTimestamp(String uid, long timestamp);

    public abstract long getRowIdOf(ChatMessage message);

    public abstract long insert(ChatMessage message);

    public abstract void markReadUpTo(long sessionId, long timestamp);

    public abstract int markDeleted(String uid);

    public abstract int markFailed(String uid);

    public abstract int updateChatId(String uid, long chatId);

    public abstract int markSent(String uid);

    public abstract int markDelivered(String uid);

    public abstract int markSeenByUid(String uid);

    public abstract int markPending(String uid);

    public abstract int markClean(String uid);

    public abstract int updateSyncState(String uid, long timestamp, boolean isDirty);

    public abstract void deleteBySession(String sessionId);

    public abstract int updateStatus(String uid, String status);

    public abstract int deleteByMessageId(String messageId);

    public abstract int updateFileTransferStatus(String uid, int fileTransferStatus);

    public abstract int countUpTo(long chatId, long timestamp);

    public abstract int countFrom(long chatId, long timestamp);

    public abstract int deleteByUids(List<String> uids);

    public abstract int updateBody(String uid, String body);

    public abstract int updateStatusByIds(long[] ids, String status);

    public abstract void clearAll();

    public abstract int saveMessage(ChatMessage message);

    public abstract void deleteByChat(String chatId);

    public abstract void deleteById(long id);

    public abstract int updateSessionId(String uid, String sessionId);

    public abstract DataSource.Factory<Integer, ChatMessageAndExtension> getWithExtension(long sessionId);

    public abstract int replaceUid(String oldUid, String newUid, String status);

    public abstract ChatMessage getByUid(String uid);

    public abstract int updateMessageInfo(String uid, String messageInfo);

    public abstract ChatMessage getById(long id);

    public abstract int updateLocalFilePath(String uid, String localFilePath);

    public abstract List<ChatMessage> getListByIds(long[] ids);

    public abstract List<ChatMessage> getAfter(long chatId, long timestamp);

    public abstract int count();

    public abstract ChatMessage getInSession(String sessionId, long timestamp);

    public abstract ChatMessage getByRowId(long rowId);

    public abstract ChatMessage getLastInChat(long chatId);

    public abstract ChatMessage getLatestBefore(long id);

    public abstract int countUnread(long chatId);

    public abstract ChatMessage getAtOrAfter(long chatId, long sentTimestamp);

    public abstract ChatMessage getFirstInChat(long chatId);

    public abstract ChatMessage getLastInSession(String sessionId);

    public abstract int countByChatId(long chatId);

    public abstract ChatMessage getFirstUnread(long chatId);

    public abstract ChatMessage getBetween(long minSentTimestamp, long maxSentTimestamp);

    public abstract ChatMessage getLastOutgoing(long chatId);

    public abstract List<ChatMessage> getByIds(long[] ids);

    public abstract List<ChatMessage> getAll();

    public abstract List<ChatMessage> getAllSorted();

    public abstract int countInChatAfter(long chatId, long fromTimestamp);

    public abstract int countByIds(long[] ids);

    public abstract void markDeliveredUntil(long chatId, long timestamp);

    public abstract List<ChatMessage> getPendingMessages();

    public abstract List<ChatMessage> getPendingUploads();

    public abstract List<ChatMessage> getStuckMessages(long textSentBefore, long fileSentBefore);

    public abstract ChatMessage getLastBefore(long chatId, long timestamp);

    public abstract int countFilesBeingSent();
}
