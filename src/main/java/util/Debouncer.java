/*
 * Restarts the delay on every call by removing the action posted before. With 300 ms, calls at 0,
 * 100 and 200 ms leave only the third, which runs at 500 ms.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs only the last action handed to debounce, once no other call has come for the delay given
 * to the constructor (in milliseconds). The action runs on the main thread.
 */
public class Debouncer {
    private final long delayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public Debouncer(long delayMs) {
        this.delayMs = delayMs;
    }

    public synchronized void debounce(Runnable action) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = action;
        handler.postDelayed(action, delayMs);
    }
}
