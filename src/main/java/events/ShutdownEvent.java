package events;

/**
 * Posted to make the service shut down.
 */
public class ShutdownEvent {
}
