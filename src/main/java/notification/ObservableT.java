/*
 * Holds one boolean that several screens observe. The compare and setChanged run under the
 * object's lock, so two threads setting the same value mark one change. notifyObservers runs
 * outside that lock and passes the new value boxed as a Boolean.
 */
package notification;

import java.util.Observable;

/**
 * One on/off state of the app that screens watch (App.chatSyncInProgressState): observers are
 * told on every change, with the new value as the argument.
 */
public class ObservableT extends Observable {
    private volatile boolean active;

    public ObservableT(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Observers hear only a real change; setting the same value again is quiet. */
    public void setActive(boolean active) {
        synchronized (this) {
            if (this.active == active) return;
            this.active = active;
            setChanged();
        }
        notifyObservers(active);
    }
}
