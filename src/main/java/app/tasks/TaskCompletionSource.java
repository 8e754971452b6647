/*
 * The producer-side handle: the set and trySet calls complete the single task that getTask
 * returns, keeping that task's once-only completion rules.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final CompletableTask<TResult> source = new CompletableTask<>();

    /**
     * The consumer-side task that the calls below complete.
     */
    public Task<TResult> getTask() {
        return source;
    }

    public void setResult(TResult result) {
        source.setResult(result);
    }

    public boolean trySetResult(TResult result) {
        return source.trySetResult(result);
    }

    public void setException(Exception exception) {
        source.setException(exception);
    }

    public boolean trySetException(Exception exception) {
        return source.trySetException(exception);
    }
}
