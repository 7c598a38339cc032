package app.events;

/**
 * Posted to close the app's screens when the user quits or leaves the account.
 */
public class AccountMode {
}
