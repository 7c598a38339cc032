/*
 * Storage contract for sessions, with inserts returning the new row id.
 */
package app.chat;

public interface SessionDao {
    long insertSession(Session session);

    void clear();

    void deleteBySession(String sessionId);

    int updateSession(Session session);

    Session getSession();

    Session getSessionById(long chatId);

    void deleteById(long sessionId);
}
