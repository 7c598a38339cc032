/*
 * Wraps a value with a handled flag that flips on the first read; the lock makes two racing
 * readers get it only once between them. A null content cannot be told apart from an event already
 * handled.
 */
package util;

/**
 * A value posted through LiveData that is to be handled once: getContentIfNotHandled returns it
 * the first time and null after that (for example after a configuration change replays it).
 */
public class Event<T> {
    private final T content;
    private boolean handled = false;

    public Event(T content) {
        this.content = content;
    }

    public synchronized T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }
}
