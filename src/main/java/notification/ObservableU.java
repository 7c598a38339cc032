/*
 * A separate observable flag that starts false; its value and notifications come from ObservableT.
 */
package notification;

/**
 * Whether the last chat sync timed out or failed (App.chatSyncTimedOutState); starts off.
 */
public class ObservableU extends ObservableT {
    public ObservableU() {
        super(false);
    }
}
