/*
 * Checks DeviceInfoModule's flash commands against the VendorPeripheral's flash, an array of
 * 16-byte packets taken in groups of 128. packet(index) tags each packet with its index, so stored
 * packets can be told apart. One test covers flag writes, info, finding the first empty packet,
 * status, battery and erase; the other reads a range through lost responses and rewrites through
 * lost writes.
 */
package app.oximeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.packet.PacketCodec;
import app.result.Result;
import peripheral.VendorPeripheral;

@RunWith(RobolectricTestRunner.class)
public class TransmitModuleTest {
    private final List<Object> results = new ArrayList<>();

    /**
     * The index's low byte goes in byte 0 and the next byte in byte 15: 0xABCD gives 0xCD first
     * and 0xAB last, with zeros between.
     */
    private static byte[] packet(int index) {
        byte[] data = new byte[16];
        data[0] = (byte) index;
        data[15] = (byte) (index >> 8);
        return data;
    }

    @Test
    public void infoFlagFlashSizeStatusAndBattery() {
        VendorPeripheral device = Rig.start("C0:FF:EE:06:00:05");
        DeviceInfoModule module = Rig.open(device).infoModule;
        byte[] header = packet(0xABCD);
        module.sendFlagCommand(true, packet(1), result -> results.add("flag " + result.value.value));
        module.sendFlagCommand(true, header, result -> results.add("flag " + result.value.value));
        module.readInfo(result -> results.add("info " + result.value.versionMajor + " " + result.value.active
                + " " + result.value.serial));
        Rig.idle(100);
        assertEquals(List.of("flag 0", "flag 0", "info 4 true 16"), results);
        // Both flags answer 0; flash[0] holds the second packet, so the later flag write replaces
        // the earlier one.
        assertArrayEquals(header, device.flash[0]);

        results.clear();
        for (int i = 0; i < 677; i++) device.flash[i] = packet(i);
        // 677 = 5 * 128 + 37 fills groups 0 to 4 and 37 packets of group 5; three more packets sit
        // far off in group 49, yet findUnknownGroup still answers 677.
        for (int i = 49 * 128; i < 49 * 128 + 3; i++) device.flash[i] = packet(i);
        module.findUnknownGroup(result -> results.add(result.value));
        Rig.idle(100);
        module.queryStatus(result -> results.add(result.value.firstUnknownGroupIndex));
        module.readBatteryLevel(result -> results.add(result.value));
        Rig.idle(100);
        device.erase();
        // After the erase no packet is stored, so the search answers 0.
        module.findUnknownGroup(result -> results.add(result.value));
        Rig.idle(100);
        // Group 5 holds 37 packets; the status counts group 6 as the first empty one.
        assertEquals(List.of(5 * 128 + 37, 6, 3, 0), results);
    }

    @Test
    public void readsARangeAgainUntilCompleteAndRewritesWhatTheDeviceDidNotKeep() {
        VendorPeripheral device = Rig.start("C0:FF:EE:06:00:06");
        DeviceInfoModule module = Rig.open(device).infoModule;
        for (int i = 0; i < 400; i++) device.flash[i] = packet(i);
        PacketCodec read = new PacketCodec(16, 32768, null);
        int[] groups = new int[1];
        // Three lost responses force the range to be asked for again until every packet is in.
        device.dropResponses = 3;
        module.readPacketRange(read, 100, 300, new TransmitModule.ReadCallback() {
            @Override
            public void onGroupRead() {
                groups[0]++;
            }

            @Override
            public void onComplete(Result<Void> result) {
                results.add(result.isSuccess);
            }
        });
        Rig.idle(10000);
        assertEquals(List.of(true), results);
        // The range is inclusive, so 300 - 100 + 1 = 201 packets, and onGroupRead ran 201 times
        // even with the resends.
        assertEquals(201, read.getCount());
        assertEquals(201, groups[0]);
        assertArrayEquals(device.flash[300], read.getPacket(300));

        results.clear();
        PacketCodec write = new PacketCodec(16, 32768, null);
        for (int i = 0; i < 140; i++) write.put(i, packet(1000 + i));
        int[] progress = new int[1];
        module.selectGroup(1, result -> results.add(result.value.index));
        // The device drops two writes; they must be written again for flash to match.
        device.dropWrites = 2;
        module.eraseAndWrite(write, new TransmitModule.WriteCallback() {
            @Override
            public void onProgress() {
                progress[0]++;
            }

            @Override
            public void onComplete(Result<Void> result) {
                results.add(result.isSuccess);
            }
        });
        Rig.idle(20000);
        assertEquals(List.of(1, true), results);
        // Progress counts each of the 140 packets once, not each attempt.
        assertEquals(140, progress[0]);
        for (int i = 0; i < 140; i++) assertArrayEquals(packet(1000 + i), device.flash[i]);
        // flash[140] held packet(140) from the range read; null now shows the erase cleared it and
        // nothing was written past index 139.
        assertEquals(null, device.flash[140]);
    }
}
