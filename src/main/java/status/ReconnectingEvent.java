package status;

/**
 * Posted when the service starts reconnecting to the server.
 */
public class ReconnectingEvent {
}
