package callevents;

/**
 * Posted when the state of a call changes.
 */
public class CallStateChangedEvent {
}
