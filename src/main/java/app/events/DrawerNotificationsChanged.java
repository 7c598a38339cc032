package app.events;

/**
 * Posted when the notifications listed in the drawer change.
 */
public class DrawerNotificationsChanged {
}
