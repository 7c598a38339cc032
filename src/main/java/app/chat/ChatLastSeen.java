/*
 * Holds a chat session id with a timestamp that setTimestamp can change later. Equality and
 * hashing use the session id alone, so one instance stands for one session whatever its timestamp.
 */
package app.chat;

import java.util.Objects;

public class ChatLastSeen {

    private String sessionId;

    private long timestamp;

    public ChatLastSeen(String sessionId, long timestamp) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Two instances with the same sessionId are equal even when their timestamps differ, and
     * changing the timestamp leaves equals and hashCode unaffected.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ChatLastSeen.class != o.getClass()) return false;

        ChatLastSeen that = (ChatLastSeen) o;

        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    @Override
    public String toString() {
        return "ChatLastSeen{" +
                "sessionId='" + sessionId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
