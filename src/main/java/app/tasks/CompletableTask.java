/*
 * A task that completes once, with either a result or an exception, and then runs its completion
 * listeners. State changes happen under the lock, and the listener queue is drained after the lock
 * is released. The set methods throw if the task is already complete, while the trySet methods
 * return false instead. Until completion, or on the other outcome, getResult and getException
 * return null.
 */
package app.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class CompletableTask<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> queue = new ListenerQueue<>();

    /**
     * Throws IllegalStateException through checkNotComplete if either outcome was already set.
     */
    public final void setResult(TResult result) {
        synchronized(lock) {
            checkNotComplete();
            complete = true;
            this.result = result;
        }

        // Listeners run without holding this task's lock, so a slow listener does not hold up
        // other callers of the getters.
        queue.drain(this);
    }

    public final boolean trySetResult(TResult result) {
        synchronized(lock) {
            // The first completion wins: a second call returns false and leaves the stored outcome
            // unchanged.
            if (complete) return false;
            complete = true;
            this.result = result;
        }

        queue.drain(this);
        return true;
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized(lock) {
            checkNotComplete();
            complete = true;
            this.exception = exception;
        }

        queue.drain(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized(lock) {
            if (complete) return false;
            complete = true;
            this.exception = exception;
        }

        queue.drain(this);
        return true;
    }

    @Override
    public final TResult getResult() {
        synchronized(lock) {
            return result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized(lock) {
            return exception;
        }
    }

    /**
     * A listener added after completion is called at once.
     */
    @Override
    public final Task<TResult> addOnCompleteListener(CompletionHandler<TResult> listener) {
        // The listener is queued before completion is checked, so it is never lost. If completion
        // comes between these steps, that completion's drain runs it. Otherwise the drain below
        // does, and the queue hands each listener out only once.
        queue.add(listener);
        synchronized(lock) {
            if (!complete) return this;
        }

        queue.drain(this);
        return this;
    }

    private final void checkNotComplete() {
        Preconditions.checkState(!complete, "Task is already complete");
    }
}
