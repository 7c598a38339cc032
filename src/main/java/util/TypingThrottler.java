/*
 * Keeps only the time of the last run; a dropped call is never replayed later.
 */
package util;

import android.os.SystemClock;

/**
 * Lets an action through at most once per interval (in milliseconds, given to the constructor):
 * a call inside the interval after the last run is dropped. reset() opens the gate again, so the
 * next call runs at once. The action runs on the calling thread.
 */
public class TypingThrottler {
    private final long intervalMs;
    private long lastRunAt = -1L;

    public TypingThrottler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void throttle(Runnable action) {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // Example with 3000 ms: a run at 0, a call at 2999 dropped, and a call at 3000 run
            // again, because that gap is not below the interval.
            if (lastRunAt >= 0 && now - lastRunAt < intervalMs) return;
            lastRunAt = now;
        }
        action.run();
    }

    public synchronized void reset() {
        lastRunAt = -1L;
    }
}
