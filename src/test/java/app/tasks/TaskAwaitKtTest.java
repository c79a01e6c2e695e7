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

import org.junit.Test;

import ug.n_2;
import xa.e_2;
import xa.j_2;
import yg.d_2;
import zg.b_2;

public class TaskAwaitKtTest {

    /** A task the test finishes by hand. */
    static final class Task implements j_2<String> {
        boolean done;
        boolean cancelled;
        Exception error;
        String value;
        final List<Runnable> listeners = new ArrayList<>();

        public boolean o() { return done; }
        public Exception k() { return error; }
        public boolean n() { return cancelled; }
        public String l() { return value; }

        public j_2<String> b(Executor executor, e_2<String> listener) {
            listeners.add(() -> executor.execute(() -> listener.a(this)));
            if (done) finish(value, error, cancelled);
            return this;
        }

        Task finish(String v, Exception e, boolean c) {
            value = v; error = e; cancelled = c; done = true;
            listeners.forEach(Runnable::run);
            listeners.clear();
            return this;
        }
    }

    private final d_2<Object> unused = r -> { throw new AssertionError("resumed " + r); };

    @Test
    public void finishedTaskAnswersAtOnce() {
        assertEquals("v", TaskAwaitKt.await(new Task().finish("v", null, false), unused));

        IOException failure = new IOException("x");
        Exception thrown = assertThrows(Exception.class,
                () -> TaskAwaitKt.await(new Task().finish(null, failure, false), unused));
        assertSame(failure, thrown);

        assertThrows(CancellationException.class,
                () -> TaskAwaitKt.await(new Task().finish(null, null, true), unused));
    }

    @Test
    public void unfinishedTaskSuspendsAndResumesOnceWithItsOutcome() {
        IOException failure = new IOException("x");
        Object[][] outcomes = {{"v", null, false}, {null, failure, false}, {null, null, true}};
        List<List<Object>> resumed = new ArrayList<>();
        for (Object[] outcome : outcomes) {
            Task task = new Task();
            List<Object> got = new ArrayList<>();
            resumed.add(got);
            assertSame(b_2.c(), TaskAwaitKt.await(task, got::add));
            assertTrue(got.isEmpty());
            task.finish((String) outcome[0], (Exception) outcome[1], (Boolean) outcome[2]);
            assertEquals(1, got.size());
        }
        assertEquals("v", resumed.get(0).get(0));
        assertSame(failure, ((n_2.Failure) resumed.get(1).get(0)).exception);
        assertTrue(((n_2.Failure) resumed.get(2).get(0)).exception instanceof CancellationException);
    }
}
