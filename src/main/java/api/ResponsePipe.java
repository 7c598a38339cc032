/*
 * Every registered observer sees every dispatched line and decides for itself whether it answers
 * its request. Timeouts are scheduled per actionid on one timer thread; cancelTimeout drops one
 * when its answer arrives, while expiry or cancelAll removes the entry and calls onTimeout on all
 * observers with that id, so onTimeout can run on the timer thread.
 */
package api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Hands every line read from the server to the observers waiting on an answer (the running
 * PwCommands), and runs the timeouts of their requests, keyed by actionid.
 */
public class ResponsePipe {

    /**
     * Time a request waits for its answer unless the command sets its own.
     */
    public static final long DEFAULT_TIMEOUT_MS = 30000;

    /**
     * Copy-on-write lets dispatch iterate while an observer adds or removes itself from inside a
     * callback.
     */
    private final List<PwResponseObserver> observers = new CopyOnWriteArrayList<>();

    private final Map<Object, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public void addListener(PwResponseObserver observer) {
        // A repeated add is ignored so an observer is not called twice for one line.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeListener(PwResponseObserver observer) {
        observers.remove(observer);
    }

    /**
     * Offers the line to every observer; each checks whether it is its answer.
     */
    public void dispatch(JsonObject response) {
        for (PwResponseObserver observer : observers) {
            observer.onResponse(response);
        }
    }

    public void startTimeout(String actionId) {
        startCustomTimeout(actionId, DEFAULT_TIMEOUT_MS);
    }

    public void startCustomTimeout(String actionId, long timeoutMs) {
        // Restarting a timeout for the same actionid first cancels the pending one, so at most one
        // task waits per id.
        cancelTimeout(actionId);
        timeouts.put(actionId, timer.schedule(() -> fireTimeout(actionId), timeoutMs, TimeUnit.MILLISECONDS));
    }

    public void cancelTimeout(String actionId) {
        if (actionId == null) {
            return;
        }
        ScheduledFuture<?> future = timeouts.remove(actionId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /**
     * The connection is gone: every request still waiting ends now as timed out.
     */
    public void cancelAll() {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (Object actionId : new ArrayList<>(timeouts.keySet())) {
            ScheduledFuture<?> future = timeouts.remove(actionId);
            if (future != null) {
                future.cancel(false);
            }
            notifyTimeout(actionId);
        }
    }

    /**
     * Removes its own entry so the map keeps only pending timeouts.
     */
    private void fireTimeout(Object actionId) {
        timeouts.remove(actionId);
        notifyTimeout(actionId);
    }

    private void notifyTimeout(Object actionId) {
        for (PwResponseObserver observer : observers) {
            observer.onTimeout(actionId);
        }
    }
}
