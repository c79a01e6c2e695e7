package app.oximeter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;


import app.log.Logger;
import peripheral.BlePeripheral;
import peripheral.VendorPeripheral;

/** Installs the app's runtime and GATT connector and starts a vendor device at the address. */
public class Rig {
    public static VendorPeripheral start(String address) {
        return start(new VendorPeripheral(address, "Oxi", "SN-7", "1.4"));
    }

    public static <T extends VendorPeripheral> T start(T device) {
        BlePeripheral.setBluetoothEnabled(true);
        device.start();
        return device;
    }

    /** An oximeter device connected to the stand-in. */
    public static OximeterDevice open(VendorPeripheral device) {
        OximeterDevice oximeter = new OximeterDevice(new Logger(null, "test"), true, true);
        oximeter.connect(device.address, 10000);
        idle(1000);
        return oximeter;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
