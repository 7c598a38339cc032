/*
 * Keeps the name of one screen and tells observers when it changes. set turns null into an empty
 * string, then compares and marks the change under the object's lock and notifies outside it.
 * Setting the same name twice notifies once, and isVisible(null) is always false because the
 * stored name is never null.
 */
package notification;

import java.util.Observable;

/**
 * Which screen is in front (App.fragmentTracker): screens set their name when shown and clear it
 * when hidden; observers are told on every change, with the new name as the argument.
 */
public class ObservableR extends Observable {
    private volatile String current = "";

    public String current() {
        return current;
    }

    public void set(String screen) {
        String value = screen == null ? "" : screen;
        synchronized (this) {
            if (current.equals(value)) return;
            current = value;
            setChanged();
        }
        notifyObservers(value);
    }

    public boolean isVisible(String screen) {
        return current.equals(screen);
    }
}
