// Stand-in for an outside library's obfuscated task type (xa.j_2): a result that completes later,
// read through o/k/n/l and watched through b.
package xa;

import java.util.concurrent.Executor;

public interface j_2<T> {
    /** True once the task has finished: with a value, a failure or a cancellation. */
    boolean o();

    /** The failure, or null. */
    Exception k();

    /** True when the task was cancelled. */
    boolean n();

    /** The value of a task that finished normally. */
    T l();

    /** Runs the listener on the executor once the task has finished (at once if it has). */
    j_2<T> b(Executor executor, e_2<T> listener);
}
