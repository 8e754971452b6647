package app.tasks;

/**
 * A result that completes later. CompletableTask is the one kind this package creates.
 */
public abstract class Task<TResult> {
}
