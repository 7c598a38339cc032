/*
 * A flag that observers watch, starting false; setActive(true) notifies them only when it actually
 * turns on.
 */
package notification;

/**
 * Whether the chat server is not reachable for this account (App.chatServerNotConnectedState):
 * set while the server answers that chat is unavailable; starts off.
 */
public class MeetingConnectorApi extends ObservableT {
    public MeetingConnectorApi() {
        super(false);
    }
}
