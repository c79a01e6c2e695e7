// Stand-in for the phone's LE scanner permission check (a Robolectric shadow).
package peripheral;

import android.Manifest;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the phone's LE scanner permission check (registered for every test in
 * robolectric.properties): while enforced, a scan started without BLUETOOTH_SCAN is refused with
 * a SecurityException, as Android 12 and later do. Robolectric's own scanner doesn't check.
 */
@Implements(BluetoothLeScanner.class)
public class ScanPermissionShadow extends ShadowBluetoothLeScanner {
    public static boolean enforced;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (enforced && RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN");
        }
        super.startScan(filters, settings, callback);
    }

    @Resetter
    public static void reset() {
        enforced = false;
    }
}
