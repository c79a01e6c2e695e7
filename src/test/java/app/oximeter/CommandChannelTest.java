/*
 * Checks the command channel of DeviceInfoModule against a VendorPeripheral whose onCommand
 * override records each request before it answers. One test covers three things: only one command
 * is in flight at a time, an unanswered command is sent again, and where the sequence bits sit.
 * The other test covers the ways a command can end: too few responses, a timeout, cancellation by
 * close, and a call after close.
 */
package app.oximeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.result.Result;
import peripheral.VendorPeripheral;

@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {
    private final List<byte[]> requests = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    private VendorPeripheral device(String address) {
        return Rig.start(new VendorPeripheral(address, "Oxi", "SN-7", "1.4") {
            @Override
            public List<byte[]> onCommand(byte[] request) {
                // Cloned so the recorded bytes stay as sent even if the array is changed later.
                requests.add(request.clone());
                return super.onCommand(request);
            }
        });
    }

    /**
     * A success gives its value and a failure gives the error's simple class name, so both fit one
     * list and compare against plain values or strings.
     */
    private Object outcome(Result<?> result) {
        return result.isSuccess ? result.value : result.error.getClass().getSimpleName();
    }

    @Test
    public void oneCommandAtATimeWithSequenceBitsAndAnUnansweredOneIsSentAgain() {
        VendorPeripheral device = device("C0:FF:EE:06:00:03");
        DeviceInfoModule channel = Rig.open(device).infoModule;
        device.firmwareMinor = 9;
        device.dropResponses = 1;
        channel.readInfo(result -> results.add(result.value.versionMinor));
        for (int group = 1; group <= 4; group++) {
            channel.selectGroup(group, result -> results.add(result.value.index));
        }
        // At 999 ms the readInfo whose answer was dropped is still the only request; the four
        // selectGroup calls wait behind it.
        Rig.idle(999);
        assertEquals(1, requests.size());
        Rig.idle(1);
        assertEquals(List.of(9, 1, 2, 3, 4), results);
        assertArrayEquals(requests.get(0), requests.get(1));
        assertEquals(8, requests.get(0)[0]);
        // The first selectGroup goes out with sequence 1, whose low bits 01 show as 0x40 in byte
        // 0; readInfo and its resend were sequence 0.
        assertEquals(9 | 0x40, requests.get(2)[0]);
        // Sequence 4: the low two bits in byte 0, the rest in byte 1.
        assertEquals(9, requests.get(5)[0]);
        // 4 is binary 100: the low bits 00 leave byte 0 at 9, and 4 >> 2 = 1 goes into byte 1.
        assertEquals(1, requests.get(5)[1]);
    }

    @Test
    public void commandsEndWithMissingResponsesTimeoutCancellationOrNotConnected() {
        VendorPeripheral device = device("C0:FF:EE:06:00:04");
        OximeterDevice oximeter = Rig.open(device);
        boolean[] mask = new boolean[128];
        mask[0] = mask[1] = mask[2] = true;
        device.dropResponses = 1;
        oximeter.infoModule.readGroupPackets(0, mask, result -> results.add(outcome(result)));
        Rig.idle(5000);
        // Two packet responses arrive, then the missing third ends the command with a
        // RemainingResponsesException.
        assertEquals(3, results.size());
        assertTrue(results.get(0) instanceof TransmitModule.PacketResponse);
        assertEquals("RemainingResponsesException", results.get(2));

        results.clear();
        device.dropResponses = 5;
        oximeter.infoModule.readInfo(result -> results.add(outcome(result)));
        // All five attempts go unanswered, so the TimeoutException comes at exactly 5000 ms and
        // not before.
        Rig.idle(4999);
        assertTrue(results.isEmpty());
        Rig.idle(1);
        assertEquals(List.of("TimeoutException"), results);

        device.dropResponses = 1;
        oximeter.infoModule.readInfo(result -> results.add(outcome(result)));
        Rig.idle(10);
        // Close cancels the readInfo that is still waiting for its resend; the next call fails at
        // once with NotConnectedException, with no idle needed.
        oximeter.close();
        oximeter.infoModule.readInfo(result -> results.add(outcome(result)));
        assertEquals(List.of("TimeoutException", "CancelledException", "NotConnectedException"), results);
    }
}
