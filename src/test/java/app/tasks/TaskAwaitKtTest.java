/*
 * Tests the suspending await bridge on a Task by calling it from Java with a hand-built
 * Continuation in place of a coroutine. ManualTask lets the test decide when and how the task
 * completes, and it runs a listener at once if the task is already done. A finished task must make
 * await return its value or throw immediately, without touching the continuation. An unfinished
 * task must make await return the COROUTINE_SUSPENDED marker and then resume the continuation
 * exactly once with the value, the failure or a cancellation.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import java.util.function.Consumer;

import org.junit.Test;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class TaskAwaitKtTest {

    /** A task the test finishes by hand. */
    static final class ManualTask extends Task<String> {
        boolean done;
        boolean cancelled;
        Exception error;
        String value;
        /**
         * Each listener is wrapped so that it runs on the executor given with it; finish runs and
         * then clears them, so a listener fires only once.
         */
        final List<Runnable> listeners = new ArrayList<>();

        public boolean isComplete() { return done; }
        public Exception getException() { return error; }
        public boolean isCanceled() { return cancelled; }
        public String getResult() { return value; }

        public Task<String> addOnCompleteListener(Executor executor, OnCompleteListener<String> listener) {
            listeners.add(() -> executor.execute(() -> listener.onComplete(this)));
            // Adding a listener to a task that is already done calls finish again with the stored
            // outcome, which runs the new listener straight away.
            if (done) finish(value, error, cancelled);
            return this;
        }

        ManualTask finish(String v, Exception e, boolean c) {
            value = v; error = e; cancelled = c; done = true;
            listeners.forEach(Runnable::run);
            listeners.clear();
            return this;
        }
    }

    /**
     * Passes whatever resumeWith receives to resumed: the value itself for a success, or a
     * Result.Failure for an error.
     */
    static Continuation<Object> continuation(Consumer<Object> resumed) {
        return new Continuation<Object>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { resumed.accept(result); }
        };
    }

    /**
     * Given to await when the task is already finished; any resume fails the test, which proves
     * the answer came back synchronously.
     */
    private final Continuation<Object> unused = continuation(r -> { throw new AssertionError("resumed " + r); });

    @Test
    public void finishedTaskAnswersAtOnce() {
        // A finished task's value is returned directly, its exception is rethrown as the same
        // object, and a cancelled task becomes a CancellationException.
        assertEquals("v", TaskAwaitKt.await(new ManualTask().finish("v", null, false), unused));

        IOException failure = new IOException("x");
        Exception thrown = assertThrows(Exception.class,
                () -> TaskAwaitKt.await(new ManualTask().finish(null, failure, false), unused));
        assertSame(failure, thrown);

        assertThrows(CancellationException.class,
                () -> TaskAwaitKt.await(new ManualTask().finish(null, null, true), unused));
    }

    @Test
    public void unfinishedTaskSuspendsAndResumesOnceWithItsOutcome() {
        IOException failure = new IOException("x");
        // Each row holds value, exception and cancelled flag for one outcome: success, failure and
        // cancellation.
        Object[][] outcomes = {{"v", null, false}, {null, failure, false}, {null, null, true}};
        List<List<Object>> resumed = new ArrayList<>();
        for (Object[] outcome : outcomes) {
            ManualTask task = new ManualTask();
            List<Object> got = new ArrayList<>();
            resumed.add(got);
            assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), TaskAwaitKt.await(task, continuation(got::add)));
            assertTrue(got.isEmpty());
            task.finish((String) outcome[0], (Exception) outcome[1], (Boolean) outcome[2]);
            assertEquals(1, got.size());
        }
        assertEquals("v", resumed.get(0).get(0));
        // Failures arrive wrapped in Result.Failure: the same exception instance for an error, and
        // a CancellationException for a cancelled task.
        assertSame(failure, ((Result.Failure) resumed.get(1).get(0)).exception);
        assertTrue(((Result.Failure) resumed.get(2).get(0)).exception instanceof CancellationException);
    }
}
