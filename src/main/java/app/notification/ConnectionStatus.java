/*
 * Keeps the connection state that the service reports and the screens read. Every writer changes
 * the fields inside a lock on this object, then calls changed(). changed() marks the Observable as
 * changed and notifies, so observers run on the writer's thread while that thread holds this
 * object's lock. Many methods are alias names for the same writers and the same few reads. All
 * callers therefore share one state.
 */
package app.notification;

import com.zenvavan.glocomgo.App;

import java.util.Observable;

/**
 * The state of the app's two links, watched by the screens as an Observable: the link to the phone-system server
 * (connecting, signed in and ready, last error code and reason; code -1 means no error) and the softphone's SIP
 * registration (registering, registered, last status message). Every change notifies the observers.
 */
public class ConnectionStatus extends Observable {

    /** The server link is being opened or signed in. */
    public boolean connecting;
    /** Signed in to the server, so requests can be sent. */
    public boolean ready;
    /** The server link runs over TLS once it is up. */
    public boolean encrypted;
    /** Last server status code, -1 for none. */
    public int code = -1;
    /** Text of the last server status. */
    public String reason;

    /** The softphone account is registered. */
    public boolean registered;
    /**
     * Private, so callers read it only through isSipRegistering.
     */
    private boolean sipRegistering;
    /** Text of the last softphone status. */
    public String message;

    private synchronized void changed() {
        // setChanged must come first, because notifyObservers does nothing while hasChanged is
        // false.
        setChanged();
        notifyObservers();
    }

    // --- server link ---

    public void onConnecting() {
        // Clears the previous error, so screens show no stale reason while a new attempt runs.
        synchronized (this) {
            connecting = true;
            ready = false;
            encrypted = false;
            code = -1;
            reason = null;
        }
        changed();
    }

    public void onLoggedIn() {
        synchronized (this) {
            connecting = false;
            ready = true;
            // A completed sign-in always counts as encrypted.
            encrypted = true;
            code = -1;
            reason = null;
        }
        changed();
    }

    public void onConnectionStatus(boolean connected, int code, String reason) {
        synchronized (this) {
            this.connecting = false;
            // ready and encrypted follow connected; for example (false, 403, text) leaves both
            // false and keeps 403 and the text as the error.
            this.ready = connected;
            this.encrypted = connected;
            this.code = code;
            this.reason = reason;
        }
        changed();
    }

    /**
     * Same effect as onConnectionStatus, as is updateStatus.
     */
    public void update(boolean connected, int code, String reason) {
        onConnectionStatus(connected, code, reason);
    }

    public void updateStatus(boolean connected, int code, String reason) {
        onConnectionStatus(connected, code, reason);
    }

    /** Both links at once, as when the service stops or the network goes away. */
    public void postStatus(boolean connected, int code, String reason) {
        synchronized (this) {
            // Registration survives only when connected is true and it was already registered, so
            // a disconnect always drops it.
            this.registered = connected && this.registered;
            this.sipRegistering = false;
            this.message = reason;
        }
        // Observers are notified once, by onConnectionStatus, after both links are updated.
        onConnectionStatus(connected, code, reason);
    }

    /** Back to the state before any connection. */
    public void reset() {
        // Every field returns to its starting value, with code at -1, the no-error value.
        synchronized (this) {
            connecting = false;
            ready = false;
            encrypted = false;
            code = -1;
            reason = null;
            registered = false;
            sipRegistering = false;
            message = null;
        }
        changed();
    }

    /** Tells the observers to read the state again. */
    public void refresh() {
        // Notifies even when nothing changed, because changed() sets the flag itself; reload does
        // the same.
        changed();
    }

    public void reload() {
        changed();
    }

    // --- softphone registration ---

    public void setRegistering() {
        synchronized (this) {
            // Starting registration always clears registered, so this method never leaves both
            // flags true.
            sipRegistering = true;
            registered = false;
        }
        changed();
    }

    public void setRegistered() {
        synchronized (this) {
            sipRegistering = false;
            registered = true;
            // A successful registration clears the old status message.
            message = null;
        }
        changed();
    }

    public void setState(boolean registered, int code, String message) {
        synchronized (this) {
            // Every outcome ends registering, whether it registered or not.
            this.sipRegistering = false;
            this.registered = registered;
            this.message = message;
        }
        changed();
    }

    public void notifyAccountStatus(boolean registered, int code, String message) {
        // notifyAccountStatus, setStatus and updateSipStatus are all aliases for setState.
        setState(registered, code, message);
    }

    public void setStatus(boolean registered, int code, String message) {
        setState(registered, code, message);
    }

    public void updateSipStatus(boolean registered, int code, String message) {
        setState(registered, code, message);
    }

    // --- queries ---

    public synchronized boolean isConnected() {
        // This reader and the seven after it answer from the server link's ready flag, not from
        // SIP registration.
        return ready;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized boolean isLoggedIn() {
        return ready;
    }

    public synchronized boolean isPwRegistered() {
        return ready;
    }

    public synchronized boolean isChatConnected() {
        return ready;
    }

    public synchronized boolean isEnabled() {
        return ready;
    }

    public synchronized boolean canSendSms() {
        return ready;
    }

    public synchronized boolean isCallbackAvailable() {
        return ready;
    }

    public synchronized boolean isRegistering() {
        // Reports the server link's connecting flag, not SIP registration.
        return connecting;
    }

    public synchronized boolean isRegistered() {
        // Follows ready; the SIP state comes from isSipRegistered.
        return ready;
    }

    public synchronized boolean isSipRegistering() {
        return sipRegistering;
    }

    public synchronized boolean isSipRegistered() {
        return registered;
    }

    public synchronized boolean isDirectCallAvailable() {
        // Follows SIP registration rather than the server link.
        return registered;
    }

    public boolean isNetworkAvailable() {
        // Needs no lock: it reads no field here and asks App instead.
        return App.getInstance().isNetworkAvailable();
    }

    public synchronized int getErrorCode() {
        // -1 here means no error.
        return code;
    }

    public synchronized String getErrorMessage() {
        return reason;
    }

    public synchronized String getSoftphoneStatusMessage() {
        return message;
    }
}
