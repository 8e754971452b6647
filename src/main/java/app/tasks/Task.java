/*
 * Read side of a deferred outcome: callers either poll getResult and getException, which both stay
 * null until completion, or register a handler through addOnCompleteListener to be told once it
 * completes.
 */
package app.tasks;

/**
 * A result that completes later. CompletableTask is the one kind this package creates.
 */
public abstract class Task<TResult> {
    /**
     * The result it completed with; null until then, or when it failed.
     */
    public abstract TResult getResult();

    /**
     * The exception it failed with; null until then, or when it succeeded.
     */
    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(CompletionHandler<TResult> listener);
}
