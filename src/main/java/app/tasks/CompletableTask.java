package app.tasks;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Completes at most once. The complete flag changes under the lock, and listeners are drained only
 * after the lock is released.
 */
final class CompletableTask<TResult> extends Task<TResult> {
    private boolean complete;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> queue = new ListenerQueue<>();

    public final void setResult(TResult result) {
        synchronized(lock) {
            // Throws IllegalStateException if a result or exception was already set.
            checkNotComplete();
            complete = true;
        }

        queue.drain(this);
    }

    public final boolean trySetResult(TResult result) {
        synchronized(lock) {
            // A later completion gets false instead of an exception and triggers no drain.
            if (complete) return false;
            complete = true;
        }

        queue.drain(this);
        return true;
    }

    public final void setException(Exception exception) {
        // A null exception throws before any state changes, so the task stays incomplete.
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized(lock) {
            checkNotComplete();
            complete = true;
        }

        queue.drain(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized(lock) {
            if (complete) return false;
            complete = true;
        }

        queue.drain(this);
        return true;
    }

    private final void checkNotComplete() {
        Preconditions.checkState(!complete, "Task is already complete");
    }
}
