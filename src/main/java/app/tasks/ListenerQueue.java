/*
 * A first-in, first-out queue of completion handlers that is created with the first add. A drain
 * polls and runs the handlers one by one, outside the lock, until the queue is empty. The running
 * flag makes a drain that overlaps another return at once, and the active loop picks up the
 * listeners added meanwhile.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult> {
    private Queue<CompletionHandler<TResult>> listeners;
    private boolean running;
    private final Object lock = new Object();

    /**
     * The queue is created with the first listener.
     */
    public final void add(CompletionHandler<TResult> listener) {
        synchronized(lock) {
            if (listeners == null) listeners = new ArrayDeque<>();
            listeners.add(listener);
        }
    }

    public final void drain(Task<TResult> task) {
        synchronized(lock) {
            // If no listener was ever added, there is nothing to run.
            if (listeners == null) return;
            if (running) return;
            running = true;
        }

        do {
            CompletionHandler<TResult> listener;
            synchronized(lock) {
                listener = listeners.poll();
                if (listener == null) {
                    running = false;
                    return;
                }
            }
            // Runs outside the lock, so the listener may add listeners or complete other tasks
            // without blocking.
            listener.onComplete(task);
        } while (true);
    }
}
