// Stand-in for an outside library's task type (com.google.android.gms.tasks.Task): a result that
// completes later, read through isComplete/getException/isCanceled/getResult and watched through
// addOnCompleteListener.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    /** True once the task has finished: with a value, a failure or a cancellation. */
    public abstract boolean isComplete();

    /** The failure, or null. */
    public abstract Exception getException();

    /** True when the task was cancelled. */
    public abstract boolean isCanceled();

    /** The value of a task that finished normally. */
    public abstract TResult getResult();

    /** Runs the listener on the executor once the task has finished (at once if it has). */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
