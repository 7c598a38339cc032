/*
 * Describes one handled SMS event in one of two shapes, chosen by constructor, and leaves the
 * unused fields at fixed markers.
 */
package events;

/**
 * An SMS event from the server has been handled: a received message with its server id, or another event by id.
 */
public class SmsEvent {
    private final String message;
    private final int serverId;
    private final int eventId;

    /** A received message. */
    public SmsEvent(String message, int serverId) {
        this.message = message;
        this.serverId = serverId;
        // Minus one marks the id that does not apply: eventId -1 means a received message, and
        // serverId -1 means any other event.
        this.eventId = -1;
    }

    /** Any other SMS event (sent, delivered, failed). */
    public SmsEvent(int eventId) {
        this.message = null;
        this.serverId = -1;
        this.eventId = eventId;
    }

    public String getMessage() {
        return message;
    }

    public int getServerId() {
        return serverId;
    }

    public int getEventId() {
        return eventId;
    }
}
