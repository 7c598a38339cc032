package app.events;

/**
 * Posted when the connection status shown in the drawer changes.
 */
public class ConnectionStatusChanged {
}
