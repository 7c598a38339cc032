/*
 * Bundles five executors so callers can choose a thread for each kind of work. Four of them each
 * run on their own single background thread, so tasks given to one of them run one at a time, in
 * the order they were submitted. The fifth posts tasks to the Android main thread. The public
 * constructor builds this default set and passes it to the private one.
 */
package com.zenvavan.glocomgo;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskIO;

    private final Executor networkIO;

    private final Executor mainThread;

    private final Executor scheduled;

    private final Executor backgroundIO;


    /**
     * The parameters come in a different order from the fields: background comes before scheduled,
     * so the public constructor's fourth executor becomes backgroundIO.
     */
    private AppExecutors(Executor diskIO, Executor networkIO, MainThreadExecutor mainThread, Executor backgroundIO ,Executor scheduled) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
        this.backgroundIO = backgroundIO;
        this.scheduled = scheduled;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }

    /**
     * This is a plain single-thread executor; it offers no delayed or repeating execution.
     */
    public Executor scheduled() {
        return scheduled;
    }

    public Executor background() {
        return backgroundIO;
    }

    public AppExecutors() {
        this(Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                new MainThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor()
                );
    }

    private static class MainThreadExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting queues the command on the main looper, so execute returns at once, before
            // the command runs.
            handler.post(command);
        }
    }


}
