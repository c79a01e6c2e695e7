/*
 * Drives the DEVICE method channel of a MainActivity from the Dart side through the Dart helper,
 * covering startScan, hasPermissions, requestPermissions, keepScreenOn and an unknown method. A
 * reply lands in the array that send returns only when the handler answers. Scan replies are
 * therefore read after four seconds of looper time, and the permission reply after the activity
 * gets its result. Each test tears the activity down afterwards.
 */
package app.plugins;

import static app.activity.host.Dart.DEVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import app.activity.host.Dart;
import app.activity.host.MainActivity;
import peripheral.BlePeripheral;
import peripheral.ScanPermissionShadow;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelHandlerTest {
    private final Dart dart = new Dart();

    @After
    public void closeActivity() {
        dart.activity.pause().stop().destroy();
    }

    /**
     * The reply map carries either an error string under "error" or the found devices under
     * "devices".
     */
    private Map<?, ?> scan() {
        Object[] reply = dart.send(DEVICE, "startScan", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return (Map<?, ?>) reply[0];
    }

    // Its own sandbox: BleScanner's process-wide scan keeps the LE scanner of the test that used it first.
    @Test
    @Config(instrumentedPackages = "app.ble")
    public void startScanAnswersTheDevicesOrItsError() {
        BlePeripheral.setBluetoothEnabled(true);
        new BlePeripheral("C0:FF:EE:00:00:07", "Oxi-7", 0x0A0B, new byte[]{1}, "SN", "1").start();
        // With the check enforced and BLUETOOTH_SCAN not yet granted, startScan answers
        // missingPermissions.
        ScanPermissionShadow.enforced = true;
        assertEquals("missingPermissions", scan().get("error"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Map<?, ?> found = scan();
        assertNull(found.get("error"));
        Map<?, ?> device = (Map<?, ?>) ((List<?>) found.get("devices")).get(0);
        assertEquals(List.of("C0:FF:EE:00:00:07", "Oxi-7"), List.of(device.get("id"), device.get("name")));
        // msData is the company id 0x0A0B, low byte first, followed by the payload {1}.
        assertArrayEquals(new byte[]{0x0B, 0x0A, 1}, (byte[]) device.get("msData"));

        // Without Bluetooth support the error is "other"; support is switched back on afterwards.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("other", scan().get("error"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void permissionsScreenAndUnknownMethods() {
        MainActivity activity = dart.activity.get();
        assertEquals(PackageManager.PERMISSION_DENIED, dart.call(DEVICE, "hasPermissions", null));

        // the request is answered when the user is
        Object[] reply = dart.send(DEVICE, "requestPermissions", null);
        // The activity asked for BLUETOOTH_SCAN and BLUETOOTH_CONNECT in that order, under a
        // request code that the result must echo.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        // Both grants are set before the result is delivered, so the later hasPermissions call
        // also sees them; {0, 0} are PERMISSION_GRANTED values.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertEquals(PackageManager.PERMISSION_GRANTED, reply[0]);
        assertEquals(PackageManager.PERMISSION_GRANTED, dart.call(DEVICE, "hasPermissions", null));

        // keepScreenOn answers null and sets or clears FLAG_KEEP_SCREEN_ON on the activity window.
        assertNull(dart.call(DEVICE, "keepScreenOn", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(dart.call(DEVICE, "keepScreenOn", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assertEquals("notImplemented", dart.call(DEVICE, "noSuchMethod", null));
    }
}
