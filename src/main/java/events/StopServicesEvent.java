package events;

/**
 * Posted before the app stops its services (on log-out).
 */
public class StopServicesEvent {
}
