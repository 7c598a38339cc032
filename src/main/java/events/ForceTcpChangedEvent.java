package events;

/**
 * Posted when the user changes the setting that forces SIP over TCP.
 */
public class ForceTcpChangedEvent {
}
