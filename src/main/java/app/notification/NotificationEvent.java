/*
 * Carries one fixed status code from a request to the screens awaiting it.
 */
package app.notification;

/**
 * A status for the screens waiting on a request; code -1 means it ended.
 */
public class NotificationEvent {
    public final int code;

    public NotificationEvent(int code) {
        this.code = code;
    }
}
