/*
 * Checks that ConnectionManager keeps one BleConnection per device id shared by every plugin that
 * joins it, and how that connection reports failures, reopens and finally closes. TestConnection
 * and TestPlugin append to the shared events list, so the test asserts the exact order of opens,
 * plugin callbacks and the last close. The main looper is advanced by hand so scheduled reopens
 * run only when the test allows.
 */
package app.runtime.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.result.Result;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Records opens and closes under the device id it was created for, which the manager passes in
     * as name.
     */
    private class TestConnection extends BleConnection {
        TestConnection(String name) {
            super(name);
        }

        @Override
        protected void onOpen() {
            events.add("open " + name);
        }

        @Override
        protected void onClose() {
            events.add("close " + name);
        }
    }

    private class TestPlugin extends BlePlugin {
        private final String id;

        TestPlugin(String id) {
            this.id = id;
        }

        @Override
        public void onConnected() {
            events.add(id + " connected");
        }

        @Override
        public void onConnectionFailed(Result<Void> future) {
            events.add(id + " failed");
        }
    }

    /**
     * Only the first join of a device id creates and opens a connection; later joins attach the
     * plugin to the same instance, which getConnection then returns.
     */
    private BleConnection join(String deviceId, BlePlugin plugin) {
        ConnectionManager.getInstance().getOrCreateConnection(TestConnection.class, TestConnection::new, deviceId, plugin);
        return ConnectionManager.getInstance().getConnection(deviceId);
    }

    @Test
    public void pluginsShareOneConnectionThatReopensAndClosesWithTheLastPlugin() {
        TestPlugin a = new TestPlugin("a");
        TestPlugin b = new TestPlugin("b");
        BleConnection connection = join("dev-1", a);
        assertSame(connection, join("dev-1", b));
        assertEquals(List.of("open dev-1"), events);

        // A failure tells every attached plugin in the order they joined, and a reopen follows
        // within the 1000 ms of idling, giving a second open of the same connection.
        connection.onDeviceClosed(Result.failure("ConnectTimeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("open dev-1", "a failed", "b failed", "open dev-1"), events);

        // Once the open finishes, each attached plugin hears onConnected, and a plugin joining an
        // already open connection is told at once rather than waiting for another open.
        connection.onOpenFinished();
        TestPlugin late = new TestPlugin("late");
        join("dev-1", late);
        assertTrue(connection.isOpen());
        assertEquals(List.of("a connected", "b connected", "late connected"), events.subList(4, 7));

        // A failure with plugins left schedules a reopen, which the close of the last plugin cancels.
        connection.onDeviceClosed(Result.failure("DeviceDisconnected"));
        a.detach();
        b.detach();
        late.detach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With all three plugins detached, the connection is closed, removed from the manager and
        // not reopened by the earlier failure within 2000 ms.
        assertEquals("close dev-1", events.get(events.size() - 1));
        assertNull(ConnectionManager.getInstance().getConnection("dev-1"));
        assertFalse(connection.isOpen());
    }
}
