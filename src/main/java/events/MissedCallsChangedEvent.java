package events;

/**
 * Posted when the count of missed calls shown in the notification area changes.
 */
public class MissedCallsChangedEvent {
}
