/*
 * Checks OximeterModule's registration of DeviceListener subclasses by device address. Two
 * listeners of one address share a device wrapper, decoded readings reach the listener, and a lost
 * link is reported and then reconnected. The Listener writes each callback into events as a string
 * or an array, so the tests can assert both order and formatting.
 */
package app.oximeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.result.Result;
import peripheral.VendorPeripheral;

@RunWith(RobolectricTestRunner.class)
public class OximeterModuleTest {
    private final List<Object> events = new ArrayList<>();

    /**
     * onEMG adds three entries per frame: a summary, then both sample arrays.
     */
    private class Listener extends DeviceListener {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onConnectionFailed(Result<Void> result) {
            events.add("failed");
        }

        @Override
        public void onSpO2(byte[] data, int spo2, int hr, double pulseIndex, int signalStatus, int movement, int battery) {
            events.add("spo2 " + spo2 + " hr " + hr + " pi " + pulseIndex + " signal " + signalStatus
                    + " movement " + movement + " battery " + battery);
        }

        @Override
        public void onEMG(byte[] data, int lost, float[] e1, float[] e2, float x, float y, float z) {
            events.add("lost " + lost + " x " + x + " z " + z);
            events.add(e1);
            events.add(e2);
        }
    }

    @Test
    public void listenersOfOneIdShareTheDeviceAndGetSamplesAndFrames() {
        VendorPeripheral device = Rig.start("C0:FF:EE:06:00:01");
        Listener first = new Listener();
        OximeterModule.register(device.address, first);
        Rig.idle(1000);
        assertEquals(List.of("connected"), events);
        Listener second = new Listener();
        OximeterModule.register(device.address, second);
        // The second registration gets the wrapper that the first one opened.
        assertSame(first.getDeviceWrapper(), second.getDeviceWrapper());
        events.clear();
        // With second detached, each reading below is logged once, by first.
        second.detach();

        // The arguments in order are signal 2, SpO2 97, heart rate 72, pulse index 1.5, movement 1
        // and battery 80, as the first assertion reads them back.
        device.sendSample(2, 97, 72, 1.5, 1, 80);
        device.sendFrame(0, new int[]{1, 2, 3, 4, 1023}, new int[]{-1, -2, -3, -4, -1024}, 64, 0, -64);
        device.sendFrame(2, new int[]{0, 0, 0, 0, 0}, new int[]{5, 5, 5, 5, 5}, 0, 0, 0);
        Rig.idle(0);

        assertEquals("spo2 97 hr 72 pi 1.5 signal 2 movement 1 battery 80", events.get(0));
        // x and z are the raw 64 and -64 multiplied by 0.01563F and 9.81F, built with the same
        // float arithmetic so the strings match exactly.
        assertEquals("lost 0 x " + 64 * 0.01563F * 9.81F + " z " + -64 * 0.01563F * 9.81F, events.get(1));
        assertArrayEquals(new float[]{1, 2, 3, 4, 1023}, (float[]) events.get(2), 0);
        assertArrayEquals(new float[]{-1, -2, -3, -4, -1024}, (float[]) events.get(3), 0);
        // Two frames went missing: five samples each.
        assertEquals("lost 10 x 0.0 z 0.0", events.get(4));
        assertTrue(device.isNotifying(VendorPeripheral.CALC) && device.isNotifying(VendorPeripheral.VIEW));

        // A lost link is reported, and the device is opened again a second later.
        events.clear();
        device.disconnect(8);
        Rig.idle(0);
        // The failure is reported with no looper time passing; the reconnect arrives within the
        // next two seconds.
        assertEquals(List.of("failed"), events);
        Rig.idle(2000);
        assertEquals(List.of("failed", "connected"), events);
    }
}
