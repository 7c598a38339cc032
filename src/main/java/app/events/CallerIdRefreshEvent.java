package app.events;

/**
 * Posted when the caller id settings changed and the screens showing them should reload.
 */
public class CallerIdRefreshEvent {
}
