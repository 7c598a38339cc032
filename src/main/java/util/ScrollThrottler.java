/*
 * Throttles with a single pending slot and one reusable Runnable posted to the main looper.
 * throttle fills the slot and schedules a run only when none is already waiting.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs an action at most once per interval (in milliseconds, given to the constructor). The first
 * call of a burst runs at once; calls inside the interval are merged into one run at its end, with
 * the last action handed in. Runs happen on the main thread.
 */
public class ScrollThrottler {
    private final long intervalMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastRunAt = -1L;
    private Runnable pending;

    private final Runnable runPending = new Runnable() {
        @Override
        public void run() {
            Runnable action;
            synchronized (ScrollThrottler.this) {
                action = pending;
                pending = null;
                // The time is stamped when the run happens, and the action runs outside the lock,
                // so other threads can keep calling throttle while it runs.
                lastRunAt = SystemClock.uptimeMillis();
            }
            if (action != null) action.run();
        }
    };

    public ScrollThrottler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public synchronized void throttle(Runnable action) {
        long now = SystemClock.uptimeMillis();
        boolean scheduled = pending != null;
        pending = action;
        if (scheduled) return;
        // Example with 100 ms: after a run at 0, a call at 30 waits 70 ms, and a call at 50 only
        // swaps the action, so the action from 50 runs at 100.
        long wait = lastRunAt < 0 ? 0 : lastRunAt + intervalMs - now;
        if (wait <= 0) {
            handler.post(runPending);
        } else {
            handler.postDelayed(runPending, wait);
        }
    }
}
