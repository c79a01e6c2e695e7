/*
 * Runs a simulated VendorPeripheral through Rig and registers a PrinodexListener for its address.
 * It then checks that samples, sensor frames and a status query reach the listener in the order
 * sent, with their values converted. Each callback appends a text line, and one list comparison
 * checks them all.
 */
package prinodex;

import static org.junit.Assert.assertEquals;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.oximeter.Rig;
import peripheral.VendorPeripheral;

@RunWith(RobolectricTestRunner.class)
public class PrinodexDeviceTest {
    @Test
    public void listenerGetsSamplesFramesAndTheDeviceStatus() {
        // Starts the simulated device under this address, which register uses to match the
        // listener to it.
        VendorPeripheral device = Rig.start("C0:FF:EE:06:00:02");
        List<String> events = new ArrayList<>();
        PrinodexListener listener = new PrinodexListener() {
            @Override
            public void onSample(byte[] raw, int pctDy, int pctSpo2, double temp, int modCnt, int qLvl, int health) {
                events.add("sample " + modCnt + " " + temp + " " + qLvl + " " + health);
            }

            @Override
            public void onFrame(byte[] raw, int offset, float[] red, float[] ir, float ax, float ay, float az) {
                events.add("frame " + offset + " " + red[4] + " " + ir[0] + " " + ay);
            }
        };
        PrinodexDevice.register(device.address, listener);
        // Lets 1000 ms of simulated time pass so the session is set up before data is sent.
        Rig.idle(1000);
        // The expected line shows 60 arriving as modCnt, 36.6 as temp, and 4 and 1 as qLvl and
        // health.
        device.sendSample(60, 0, 0, 36.6, 4, 1);
        device.sendFrame(0, new int[5], new int[5], 0, 0, 0);
        // Frame index 1 is expected at offset 5, which is one frame of five samples. red[4] = -7
        // and ir[0] = 300 arrive as floats, and ay = 10 arrives scaled by 0.01563 × 9.81.
        device.sendFrame(1, new int[]{0, 0, 0, 0, -7}, new int[]{300, 0, 0, 0, 0}, 0, 10, 0);
        // The first two flash pages get 16 zero bytes each before the status query; the expected
        // status is firmware 0, serial 32, battery 80.
        device.flash[0] = new byte[16];
        device.flash[1] = new byte[16];
        listener.getSession().statusQuery.requestStatus(result -> events.add(
                "status " + result.value.firmwareMajor + " " + result.value.serialNumber + " " + result.value.batteryLevel));
        Rig.idle(100);

        // The ay value is computed with the same float arithmetic, so its text matches the
        // listener's output exactly.
        assertEquals(List.of("sample 60 36.6 4 1", "frame 0 0.0 0.0 0.0", "frame 5 -7.0 300.0 " + 10 * 0.01563f * 9.81f, "status 0 32 80"), events);
    }
}
