/*
 * Checks, under Robolectric's main looper, that OperationQueue starts attached operations one at a
 * time. The test also checks that an operation the device never answers ends by timeout before the
 * next one starts. Start events and completion callbacks go into one shared list, so their order
 * can be asserted.
 */
package operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.ScanError;
import app.log.Logger;

@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {
    /**
     * Shared by every Silent operation, recording starts and callback results in the order they
     * happen.
     */
    private final List<String> events = new ArrayList<>();

    /** An operation the device never answers. */
    private class Silent extends Operation<Void> {
        private final String name;

        Silent(String name) {
            // The callback reads result.error as a ScanError, so a timeout is expected to report
            // one; 5000 is the timeout in milliseconds.
            super(result -> events.add(name + " " + ((ScanError) result.error).message), 5000);
            this.name = name;
        }

        @Override
        protected String getName() {
            return name;
        }

        @Override
        protected void execute() {
            // Records the start and never completes, so only the timeout can end the operation.
            events.add(name + " started");
        }
    }

    @Test
    public void operationsRunOneAtATimeAndTimeOut() {
        OperationQueue queue = new OperationQueue(Logger.of(null));
        new Silent("first").attach(queue);
        new Silent("second").attach(queue);
        // 4999 ms leaves the first operation 1 ms short of its timeout, so the second must not
        // have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(List.of("first started"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 5000 ms, "second started" comes before the first's timeout callback in the recorded
        // order.
        assertEquals(List.of("first started", "second started", "first OperationTimeout"), events);
    }
}
