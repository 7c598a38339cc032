// Stand-in for com.google.android.gms.tasks.Task (Google Play services, served only outside Maven Central):
// the finished result of an asynchronous call, with the members the app calls.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public boolean isComplete() {
        return true;
    }

    public T getResult() {
        if (exception != null) {
            // The library throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The task is already done, so the listener runs at once.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
