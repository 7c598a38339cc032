/*
 * Keeps one last-seen row per session. recordSeen finds the row, then inserts a new one or moves
 * its timestamp forward, while the storage methods are left abstract for a subclass to supply.
 */
package app.chat;

public abstract class ChatLastSeenStore {

    // Inserts a new row, or moves the stored timestamp forward; returns 0 when nothing changed.
    public long recordSeen(String sessionId, long timestamp) {
        ChatLastSeen row = findBySessionId(sessionId);
        if (row == null) {
            return insert(new ChatLastSeen(sessionId, timestamp));
        }
        // The comparison is strict: with 100 stored, an incoming 100 or 90 writes nothing and the
        // method returns 0.
        if (row.getTimestamp() < timestamp) {
            row.setTimestamp(timestamp);
            return update(row);
        }
        return 0;
    }

    public abstract ChatLastSeen findBySessionId(String sessionId);

    public abstract void deleteBySessionId(String sessionId);

    public abstract ChatLastSeen create(String sessionId, long timestamp);

    public abstract long insert(ChatLastSeen chatLastSeen);

    public abstract int update(ChatLastSeen local);

    public abstract void clear();
}
