package status;

/**
 * Posted when the account is logged out.
 */
public class LogoutEvent {
}
