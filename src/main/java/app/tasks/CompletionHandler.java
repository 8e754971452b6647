/*
 * Callback that receives the finished task, whose result or exception it can then read.
 */
package app.tasks;

/**
 * Called by ListenerQueue once the task it waits for has completed.
 */
public interface CompletionHandler<TResult> {
    void onComplete(Task<TResult> task);
}
