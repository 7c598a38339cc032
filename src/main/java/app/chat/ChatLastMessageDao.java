/*
 * Declares the operations on stored last-message records. They cover lookups by session or after a
 * timestamp and an unread count. Writes include insert and update, narrower updates of sender,
 * uid, body, status and timestamp, deletes by message, session, uid list or numeric id, and
 * clearing everything. Most of the writes return an int, and insertMessage returns a long.
 */
package app.chat;

import java.util.List;

public interface ChatLastMessageDao {
    ChatLastMessage getLastMessageBySession(String sid);
    ChatLastMessage findLatest(String sessionUid);

    ChatLastMessage findAfter(String sessionUid, long s_timestamp, String lidId);

    int countUnread(String cid);
    long insertMessage(ChatLastMessage message);

    int updateMessage(ChatLastMessage message);
    int updateSenderBySession(String cid, String sender);
    int updateUidBySession(String oldUid, String newUid);

    int updateBody(String cid, String body, String newBody);

    int updateStatusByIds(long[] messageIds, String status);

    int updateStatus(String uid, String status);

    int updateTimestamp(String sessionUid, long timestamp);
    int deleteMessage(String messageId);
    int deleteBySession(String sessionUid);
    int deleteByUids(List<String> messageIds);

    int deleteAllInSession(String sessionUid);
    void deleteById(long messageId);
    void clearAll();
}
