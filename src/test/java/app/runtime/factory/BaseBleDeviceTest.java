/*
 * Drives BaseBleDevice against a simulated BlePeripheral under Robolectric, moving the main
 * looper's clock by hand so each step of connecting can be observed at a known time. Every test
 * builds its device through open, which records the plugin's connected callback and the open
 * listener in events and every close result in closes. Tests then idle the looper up to the moment
 * under test and assert on these lists. Before each test, setUp enables Bluetooth and starts the
 * peripheral, so connections are accepted unless a test turns acceptConnections off.
 */
package app.runtime.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.ScanError;
import app.result.Result;
import app.runtime.Characteristic;
import app.runtime.Descriptor;
import app.runtime.RuntimeHandle;
import app.runtime.StandardDescriptors;
import app.runtime.error.MissingAttributeException;
import peripheral.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class BaseBleDeviceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * The firmware revision passed last is the value the first test expects getFirmwareVersion to
     * return once the device opens.
     */
    private final BlePeripheral peripheral = new BlePeripheral(ADDRESS, "Oxi-1", 0x0A0B, new byte[]{1, 2},
            "SN-0042", "2.7.1");
    /**
     * Every Result given to the close callback, in order; tests read the first entry to learn why
     * the device closed.
     */
    private final List<Result<Void>> closes = new ArrayList<>();
    /**
     * Shared, ordered log of plugin and open-listener events, so tests can check that the plugin
     * hears of the connection before the open listener does.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        BlePeripheral.setBluetoothEnabled(true);
        peripheral.start();
    }

    /**
     * Both listeners are set before connect so no event of the attempt is missed; the timeout is
     * in milliseconds, as open(3500) timing out after exactly 3500 ms of idling shows.
     */
    private BaseBleDevice open(int timeout) {
        // no logger: the device logs to the default one
        BaseBleDevice device = new BaseBleDevice(null, new BlePluginBase("probe") {
            @Override
            protected void onConnected() {
                events.add("plugin connected");
            }
        });
        device.setOpenListener(() -> events.add("open"));
        device.setCloseCallback(closes::add);
        device.connect(ADDRESS, timeout);
        return device;
    }

    /**
     * Runs every main-looper task that falls due within the span; idle(0) runs only the tasks
     * already due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Close and read failures in these tests carry a ScanError whose message names the failure,
     * such as ConnectTimeout.
     */
    private static String errorOf(Result<?> result) {
        return ((ScanError) result.error).message;
    }

    @Test
    public void discoversAfter600msReadsDeviceInfoThenOpens() {
        BaseBleDevice device = open(10000);
        // Nothing is reported during the first 599 ms; one more millisecond brings discovery,
        // after which the plugin's onConnected runs before the open listener.
        idle(599);
        assertTrue(events.isEmpty());
        idle(1);
        assertEquals(List.of("plugin connected", "open"), events);
        assertTrue(device.isConnected());
        // getFirmwareVersion answers the firmware revision read from 2A26.
        assertEquals("2.7.1", device.getFirmwareVersion());
        assertTrue(closes.isEmpty());
    }

    @Test
    public void refusedAttemptsAreRetriedEverySecondUntilTheTimeout() {
        // With every attempt refused, closes stays empty right up to the 3500 ms timeout, and the
        // close then reports ConnectTimeout rather than any error of a single attempt.
        peripheral.acceptConnections = false;
        open(3500);
        idle(3499);
        assertTrue(closes.isEmpty());
        idle(1);
        assertEquals("ConnectTimeout", errorOf(closes.get(0)));
        // Attempts at 0, 1, 2 and 3 seconds.
        assertEquals(4, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void disconnectClosesTheDeviceAndFailsPendingReads() {
        BaseBleDevice device = open(10000);
        idle(600);
        List<Result<byte[]>> reads = new ArrayList<>();
        // The disconnect is issued before the read and neither is handled until idle(0), so the
        // read reaches a device that is already closing: it fails with DeviceClosed while the
        // close itself reports DeviceDisconnected.
        peripheral.disconnect(8);
        device.bleConnector.readCharacteristic(
                device.bleConnector.getService(BlePeripheral.DEVICE_INFORMATION).getCharacteristic(BlePeripheral.SERIAL_NUMBER),
                reads::add);
        idle(0);
        assertEquals("DeviceDisconnected", errorOf(closes.get(0)));
        assertEquals("DeviceClosed", errorOf(reads.get(0)));
        assertFalse(device.isConnected());
    }

    @Test
    public void notificationsReachTheListenerOnceTheDescriptorIsWritten() {
        UUID service = UUID.fromString("5e1f0000-0000-4000-8000-000000000001");
        UUID level = UUID.fromString("5e1f0000-0000-4000-8000-000000000002");
        // The custom service and characteristic are added before open so that discovery finds them
        // along with the standard services.
        peripheral.addCharacteristic(service, level, 0x10, new byte[0]);
        BaseBleDevice device = open(10000);
        idle(600);
        RuntimeHandle connector = device.bleConnector;
        Characteristic characteristic = connector.getService(service).getCharacteristic(level);
        // each lookup makes new wrappers; equal ones are found in a hashed set
        Descriptor cccd = characteristic.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);
        assertTrue(Set.of(connector.getService(service), characteristic, cccd).containsAll(List.of(
                connector.getService(service), connector.getService(service).getCharacteristic(level),
                characteristic.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG))));
        List<byte[]> values = new ArrayList<>();
        List<Result<Void>> writes = new ArrayList<>();
        // The notification listener is registered before the descriptor write, and the
        // notification is sent only after idle(0) has delivered that write, so the value 42 must
        // arrive once the write has succeeded.
        connector.enableNotification(characteristic, (c, value) -> values.add(value));
        connector.writeDescriptor(cccd, new byte[]{1, 0}, writes::add);
        idle(0);
        peripheral.notify(level, new byte[]{42});
        idle(0);
        assertTrue(writes.get(0).isSuccess);
        assertArrayEquals(new byte[]{42}, values.get(0));
    }

    @Test
    public void missingDeviceInformationServiceClosesWithMissingAttribute() {
        // With the device information service gone, the service added in its place is not enough
        // to open: the device closes with MissingAttributeException and the open listener never
        // fires.
        peripheral.removeService(BlePeripheral.DEVICE_INFORMATION);
        peripheral.addCharacteristic(BlePeripheral.uuid16(0x1800), BlePeripheral.uuid16(0x2A00), 2, new byte[0]);
        open(10000);
        idle(600);
        assertTrue(closes.get(0).error instanceof MissingAttributeException);
        assertFalse(events.contains("open"));
    }
}
