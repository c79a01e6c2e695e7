/*
 * Plays the oximeter's device-channel jobs from the Dart side through the Dart helper's messenger.
 * call gathers the replies to one DEVICE method call. listen gathers a stream's event maps and
 * fails on any error or end-of-stream event. progress flattens write messages into "status error
 * progress" strings. Nothing happens between idle calls, so each assertion follows the looper time
 * its step needs.
 */
package app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.activity.host.Dart;
import app.runtime.factory.ConnectionManager;
import peripheral.BlePeripheral;
import peripheral.VendorPeripheral;

/** The oximeter's jobs on the device channels, played from the Dart side against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OximeterChannelsTest {
    /**
     * The live connection stream; its listen argument is the device address.
     */
    private static final String CONNECTION = "baselib.sollavia.com.br/device/garritra/connection";
    /**
     * The memory write stream; its listen argument is a map of deviceId and data bytes.
     */
    private static final String MEMORY = "baselib.sollavia.com.br/device/garritra/send-to-memory";

    private final Dart dart = new Dart();

    @After
    public void closeActivity() {
        dart.activity.pause().stop().destroy();
    }

    private static VendorPeripheral device(String address) {
        // Serial "SN-7" and firmware "2.1" are what the query test expects back.
        VendorPeripheral device = new VendorPeripheral(address, "Oxi", "SN-7", "2.1");
        BlePeripheral.setBluetoothEnabled(true);
        device.start();
        return device;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The replies to a call on the device methods channel: the value or "error:code:message". */
    private List<Object> call(String method, Object arguments) {
        // This list is filled when the handler answers, which may be only after later looper time.
        List<Object> replies = new ArrayList<>();
        new MethodChannel(dart.messenger, Dart.DEVICE).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("error:" + errorCode + ":" + errorMessage);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        return replies;
    }

    private List<Map<?, ?>> listen(String channel, Object arguments) {
        List<Map<?, ?>> events = new ArrayList<>();
        new EventChannel(dart.messenger, channel).listen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((Map<?, ?>) event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // A stream error or end fails the test; the last test reads a connect failure from
                // the error field of a state map instead.
                throw new AssertionError(errorCode);
            }

            @Override
            public void endOfStream() {
                throw new AssertionError("end");
            }
        });
        return events;
    }

    private static Map<?, ?> last(List<Map<?, ?>> events) {
        return events.get(events.size() - 1);
    }

    /** The status, error and progress of each write message. */
    private static List<String> progress(List<Map<?, ?>> events) {
        List<String> out = new ArrayList<>();
        // Missing keys print as null, as in "connecting null 0".
        for (Map<?, ?> event : events) out.add(event.get("status") + " " + event.get("error") + " " + event.get("progress"));
        return out;
    }

    @Test
    public void liveReadingsStreamStatesAndViewsAndCancelClosesTheConnection() {
        VendorPeripheral device = device("C0:FF:EE:08:00:01");
        List<Map<?, ?>> events = listen(CONNECTION, device.address);
        // The first state arrives before any looper time and is not yet connected; the link is up
        // within 1000 ms.
        assertEquals(false, events.get(0).get("connected"));
        idle(1000);
        assertEquals(true, last(events).get("connected"));
        assertNull(last(events).get("spO2"));

        device.sendSample(2, 97, 64, 1.5, 1, 80);
        // 255 marks a missing SpO2, heart rate or battery, a pulse index above 100 is missing: each keeps its last value.
        device.sendSample(3, 255, 255, 200, 0, 255);
        device.sendFrame(0, new int[]{1, 2, 3, 4, 5}, new int[]{-7, 8, 9, 10, 1000}, 0, 0, 0);
        idle(0);
        Map<?, ?> first = events.get(events.size() - 3);
        // The values in order are the type, connected, a null, then signal 2, SpO2 97, heart rate
        // 64, battery 80, pulse index 1.5 and movement 1.
        assertEquals(Arrays.asList("state", true, null, 2, 97, 64, 80, 1.5, 1), new ArrayList<>(first.values()));
        Map<?, ?> second = events.get(events.size() - 2);
        // Only signal (3) and movement (0) take new values; SpO2, heart rate, battery and pulse
        // index keep 97, 64, 80 and 1.5.
        assertEquals(Arrays.asList("state", true, null, 3, 97, 64, 80, 1.5, 0), new ArrayList<>(second.values()));
        assertEquals("view", last(events).get("type"));
        assertEquals(0, last(events).get("droppedSamples"));
        // The view carries the frame's second array as signalIR, with its values unchanged and no
        // dropped samples.
        assertArrayEquals(new float[]{-7, 8, 9, 10, 1000}, (float[]) last(events).get("signalIR"), 0);

        new EventChannel(dart.messenger, CONNECTION).cancel(null);
        idle(0);
        // Cancelling the stream, the connection's only user, closes the link and removes it from
        // ConnectionManager.
        assertNull(ConnectionManager.getInstance().getConnection(device.address));
        assertFalse(device.isConnected());
    }

    @Test
    public void serialNumberAndFirmwareAnswerFromTheConnectedDevice() {
        VendorPeripheral device = device("C0:FF:EE:08:00:02");
        // With no connection open, both queries fail with "Sensor not found".
        assertEquals(List.of("error:deviceOperation:Sensor not found"), call("garritraGetSerialNumber", device.address));
        assertEquals(List.of("error:deviceOperation:Sensor not found"), call("garritraGetFwVersion", device.address));

        listen(CONNECTION, device.address);
        idle(1000);
        // Firmware is answered before any looper time passes.
        assertEquals(List.of("2.1"), call("garritraGetFwVersion", device.address));
        // The Device Information service's serial number, also once the device has logged packets.
        List<Object> serial = call("garritraGetSerialNumber", device.address);
        idle(0);
        // Two stored packets must not change the serial answer.
        device.flash[0] = device.flash[1] = new byte[16];
        List<Object> afterLogging = call("garritraGetSerialNumber", device.address);
        idle(0);
        assertEquals(List.of("SN-7"), serial);
        assertEquals(List.of("SN-7"), afterLogging);

        // Five attempts whose answers are all lost.
        device.dropResponses = 5;
        // All five attempts lose their answers, so the error arrives at exactly 5000 ms.
        List<Object> failed = call("garritraGetSerialNumber", device.address);
        idle(4999);
        assertTrue(failed.isEmpty());
        idle(1);
        assertEquals(List.of("error:deviceOperation:Error fetching serial number"), failed);
        new EventChannel(dart.messenger, CONNECTION).cancel(null);
        idle(0);
    }

    @Test
    public void writeToMemoryReportsGrowingProgressAndFlashHoldsThePaddedPackets() {
        VendorPeripheral device = device("C0:FF:EE:08:00:03");
        byte[] data = new byte[40];
        // 40 bytes valued 1 to 40 fill two packets and 8 bytes of a third, which is padded with
        // zeros; flash[3] stays empty.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 1);
        List<Map<?, ?>> events = listen(MEMORY, Map.of("deviceId", device.address, "data", data));
        // The connecting message is sent as soon as the stream is listened to.
        assertEquals(List.of("connecting null 0"), progress(events));
        // Connect, select group 1, status query, then the 10 s erase wait before the packets go out.
        idle(12000);
        // Three packets give progress 33, 66 and 100, the integer percent of 1, 2 and 3 out of 3;
        // finished then reports 0.
        assertEquals(List.of("connecting null 0", "writing null 0", "writing null 33", "writing null 66",
                "writing null 100", "finished null 0"), progress(events));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 16), device.flash[0]);
        // copyOfRange past index 40 pads with zeros, which matches the zero-padded third packet.
        assertArrayEquals(Arrays.copyOfRange(data, 32, 48), device.flash[2]);
        assertNull(device.flash[3]);
        // The write was the connection's only user.
        assertFalse(device.isConnected());
    }

    private static MemoryWriter.WriteReply reply(List<String> messages) {
        return new MemoryWriter.WriteReply() {
            @Override
            public void onProgress(MemoryWriter.ProgressMessage message) {
                // Records each message's serialized values, for example "[finished, cancelled,
                // 0]".
                messages.add(String.valueOf(message.serialize().values()));
            }
        };
    }

    @Test
    public void aSecondWriteCancelsTheFirstAndCancellingTheStreamStopsTheWrite() {
        VendorPeripheral device = device("C0:FF:EE:08:00:04");
        List<String> first = new ArrayList<>();
        // 300 packets outlast the first 12 s, so this write is still running when the second one
        // starts.
        MemoryWriter.send(device.address, new byte[16 * 300], reply(first));
        idle(12000);
        byte[] data = {9, 8, 7};
        List<Map<?, ?>> second = listen(MEMORY, Map.of("deviceId", device.address, "data", data));
        // Starting the second write ends the first at once with status finished and error
        // cancelled.
        assertEquals("[finished, cancelled, 0]", first.get(first.size() - 1));
        idle(12000);
        assertEquals("finished null 0", progress(second).get(progress(second).size() - 1));
        // Three bytes are padded to one 16-byte packet.
        assertArrayEquals(new byte[]{9, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, device.flash[0]);

        List<Map<?, ?>> third = listen(MEMORY, Map.of("deviceId", device.address, "data", new byte[16 * 300]));
        idle(11000);
        assertEquals("writing", last(third).get("status"));
        // The memory stream is cancelled while the third write is still in its writing phase.
        new EventChannel(dart.messenger, MEMORY).cancel(null);
        idle(12000);
        // flash[200] stays empty, so the write stopped before reaching it, and the connection it
        // alone held is gone.
        assertNull(device.flash[200]);
        assertNull(ConnectionManager.getInstance().getConnection(device.address));

        // while the live readings hold the connection, the cancelled write's chunks go on and report nothing
        listen(CONNECTION, device.address);
        List<String> held = new ArrayList<>();
        MemoryWriter.WriteReply write = reply(held);
        MemoryWriter.send(device.address, new byte[16 * 300], write);
        idle(11000);
        write.cancel();
        idle(12000);
        // Cancelling the reply ends the write as cancelled, even while the live stream keeps the
        // connection open.
        assertEquals("[finished, cancelled, 0]", held.get(held.size() - 1));
        new EventChannel(dart.messenger, CONNECTION).cancel(null);
        idle(0);
    }

    @Test
    public void anUnreachableDeviceEndsTheWriteAndTheStateCarriesTheError() {
        VendorPeripheral device = device("C0:FF:EE:08:00:05");
        // Connection attempts are refused, so both jobs must end on their own.
        device.acceptConnections = false;
        List<Map<?, ?>> states = listen(CONNECTION, device.address);
        List<Map<?, ?>> write = listen(MEMORY, Map.of("deviceId", device.address, "data", new byte[16]));
        idle(10000);
        // Within 10 s the write finishes with sensorDisconnected, and the state stream shows not
        // connected with error ConnectTimeout as a normal event map.
        assertEquals(List.of("connecting null 0", "finished sensorDisconnected 0"), progress(write));
        assertEquals(false, last(states).get("connected"));
        assertEquals("ConnectTimeout", last(states).get("error"));
        new EventChannel(dart.messenger, CONNECTION).cancel(null);
        idle(0);
    }
}
