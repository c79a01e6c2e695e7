/*
 * Checks DeviceScanner.scan, which answers once with the list of DeviceInfo found and a Result.
 * The first test shows a four-second scan that keeps only named devices and shares one platform LE
 * scan with other BleScanner users. The second covers a missing adapter, an adapter left off with
 * no delegate, and an enable request that the user declines.
 */
package app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import app.ble.BleScanner;
import app.ble.ScanError;
import app.permissions.ActivityDelegate;
import app.result.Result;
import peripheral.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {
    /**
     * Each callback appends to both lists, so the same index in devices and results belongs to the
     * same scan.
     */
    private final List<List<DeviceInfo>> devices = new ArrayList<>();
    private final List<Result<Void>> results = new ArrayList<>();

    private void scan(ActivityDelegate delegate) {
        DeviceScanner.scan(delegate, (found, result) -> {
            devices.add(found);
            results.add(result);
        });
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scansFourSecondsAndReportsNamedDevicesOnOnePlatformScan() {
        BlePeripheral.setBluetoothEnabled(true);
        new BlePeripheral("C0:FF:EE:00:00:01", "Oxi-1", 0x0A0B, new byte[]{5, 6, 7}, "SN", "1").start();
        // This device has no name, so it is left out of the result.
        new BlePeripheral("C0:FF:EE:00:00:02", null, 0x0A0B, new byte[]{8}, "SN", "1").start();
        // two more scanners that stop at the first device they see
        List<Result<Void>> stopped = new ArrayList<>();
        // Each of these scanners closes itself on its first sample, and stopped gets one result
        // per scanner.
        for (int i = 0; i < 2; i++) {
            BleScanner other = new BleScanner();
            other.setSampleCallback((address, name, rssi, data) -> other.close());
            other.setResultCallback(stopped::add);
            other.open();
        }

        scan(null);
        // Three users share one platform scan.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        idle(3999);
        assertTrue(results.isEmpty());
        // The result comes at exactly 4000 ms, with none at 3999.
        idle(1);

        assertTrue(results.get(0).isSuccess);
        assertEquals(1, devices.get(0).size());
        DeviceInfo device = devices.get(0).get(0);
        assertEquals("C0:FF:EE:00:00:01", device.id);
        assertEquals("Oxi-1", device.name);
        // Manufacturer data: the company id, low byte first, then the payload.
        assertArrayEquals(new byte[]{0x0B, 0x0A, 5, 6, 7}, device.msData);
        // Both other scanners reported their end after closing themselves, and this scan kept
        // going to its result.
        assertEquals(2, stopped.size());
    }

    @Test
    public void failsWithoutAdapterAndWhenTheAdapterStaysOff() {
        // With no adapter the failure arrives synchronously, before any looper time, as a
        // ScanError.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        scan(null);
        assertEquals("NoBluetoothAdapter", ((ScanError) results.get(0).error).message);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        BlePeripheral.setBluetoothEnabled(false);
        // The adapter is off and there is no delegate to ask, so AdapterUnavailableException comes
        // at once.
        scan(null);
        assertTrue(results.get(1).error instanceof DeviceScanner.AdapterUnavailableException);

        // With a delegate the user is asked to turn Bluetooth on first.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Both permissions are granted so the delegate gets as far as asking for Bluetooth to be
        // enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityDelegate delegate = new ActivityDelegate(activity);
        scan(delegate);
        // There are still two results, because this scan waits for the user's answer.
        assertEquals(2, results.size());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A cancelled answer for request code 1 ends the scan with AdapterUnavailableException.
        delegate.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(results.get(2).error instanceof DeviceScanner.AdapterUnavailableException);
        controller.pause().stop().destroy();
    }
}
