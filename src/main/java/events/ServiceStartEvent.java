package events;

/**
 * Posted to tell the running service that it was started again.
 */
public class ServiceStartEvent {
}
