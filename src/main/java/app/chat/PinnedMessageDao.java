/*
 * Declares storage operations for pinned-message records, looked up or deleted by session and
 * optionally narrowed by event uid.
 */
package app.chat;

public interface PinnedMessageDao {
    ChatPinnedMessage getBySessionId(final String sessionId);

    long insert(ChatPinnedMessage message);

    void deleteBySessionId(final String sessionId);

    void deleteAll();

    ChatPinnedMessage getBySessionAndEvent(final String sessionId, final String eventUid);
}
