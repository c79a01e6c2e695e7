// Stand-in for an oximeter or Prinodex device (a device), for tests and the start only.
package peripheral;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for an oximeter or Prinodex device (for tests and the start only): a BlePeripheral
 * that also offers the vendor services, the sensor service (calculated and view notifications)
 * and the command channel, answered from the device's own state: a flash of 16-byte packets in
 * 128-packet groups, the selected group, the log flag with its payload. The UUIDs are the
 * placeholders the app uses (see README).
 */
public class VendorPeripheral extends BlePeripheral {
    public static final UUID SENSOR_SERVICE = UUID.fromString("7a3c0001-52e4-4d8a-9b1f-6c2d8e4f1a70");
    public static final UUID CALC = UUID.fromString("7a3c0002-52e4-4d8a-9b1f-6c2d8e4f1a70");
    public static final UUID VIEW = UUID.fromString("7a3c0003-52e4-4d8a-9b1f-6c2d8e4f1a70");
    public static final UUID TRANSMIT_SERVICE = UUID.fromString("7a3c0101-52e4-4d8a-9b1f-6c2d8e4f1a70");
    public static final UUID MESSAGE = UUID.fromString("7a3c0102-52e4-4d8a-9b1f-6c2d8e4f1a70");

    public static final int PACKET_SIZE = 16;
    public static final int GROUP_SIZE = 128;
    public static final int GROUPS = 256;
    private static final int LOGGING = 4;
    private static final int STANDBY = 0;

    /** Flash packets; null is an erased packet. */
    public final byte[][] flash = new byte[GROUPS * GROUP_SIZE][];
    public int selectedGroup;
    public boolean logging;
    public byte[] logPayload = new byte[PACKET_SIZE];
    /** Packets logged since the log flag was set, the payload first; past the flash's end they go round it again. */
    public int logged;
    public int firmwareMinor = 3;
    public int battery = 80;
    /** Radio losses: the next n command responses, or packet writes, never arrive. */
    public int dropResponses;
    public int dropWrites;

    private int viewSequence;

    public VendorPeripheral(String address, String name, String serialNumber, String firmwareRevision) {
        super(address, name, 0x0A0B, new byte[]{1}, serialNumber, firmwareRevision);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addCharacteristic(SENSOR_SERVICE, CALC, notify, new byte[0]);
        addCharacteristic(SENSOR_SERVICE, VIEW, notify, new byte[0]);
        addCharacteristic(TRANSMIT_SERVICE, MESSAGE, BluetoothGattCharacteristic.PROPERTY_WRITE | notify, new byte[0]);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        super.onWrite(characteristic, value);
        if (MESSAGE.equals(characteristic)) {
            for (byte[] answer : onCommand(value)) notify(MESSAGE, answer);
        }
    }

    /** Answers a command written to the message characteristic; each answer is one notification. */
    public List<byte[]> onCommand(byte[] request) {
        List<byte[]> answers = new ArrayList<>();
        int index = (request[2] & 0xFF) | ((request[3] & 0xFF) << 8);
        switch (request[0] & 0x3F) {
            case 1: // log flag; "on" starts a new log with the given payload, also while logging
                if (request[2] == 1) {
                    logging = true;
                    logPayload = Arrays.copyOfRange(request, 4, 20);
                    erase();
                    flash[0] = logPayload.clone();
                    logged = 1;
                } else {
                    logging = false;
                }
                answers.add(answer(request, 0, 0, null));
                break;
            case 2: // write packet
                if (dropWrites > 0) dropWrites--;
                else flash[index] = Arrays.copyOfRange(request, 4, 20);
                break;
            case 3: // read the marked packets of a group
                for (int i = 0; i < GROUP_SIZE; i++) {
                    if ((request[4 + i / 8] & (1 << (i % 8))) == 0) continue;
                    int packet = index * GROUP_SIZE + i;
                    byte[] data = flash[packet];
                    if (data == null) {
                        data = new byte[PACKET_SIZE];
                        Arrays.fill(data, (byte) 0xFF);
                    }
                    answers.add(answer(request, packet & 0xFF, packet >> 8, data));
                }
                break;
            case 4: // status: first group holding no packet
                int group = 0;
                while (group < GROUPS && !groupEmpty(group)) group++;
                answers.add(answer(request, group, 0, null));
                break;
            case 5: // packet mask of a group
            case 13: // group info
                answers.add(answer(request, index & 0xFF, index >> 8, mask(index)));
                break;
            case 8: // device info
                byte[] info = new byte[PACKET_SIZE];
                info[0] = (byte) (logging ? 1 : 0);
                int logged = 0;
                while (logged < flash.length && flash[logged] != null) logged++;
                putInt(info, 1, Math.max(logged, this.logged) * PACKET_SIZE);
                // the data header of the log payload
                System.arraycopy(logPayload, 4, info, 5, 4);
                info[9] = (byte) battery;
                answers.add(answer(request, logging ? LOGGING : STANDBY, firmwareMinor, info));
                break;
            case 9: // select group; group 1 is the write area, selecting it erases the flash
                selectedGroup = request[2] & 0xFF;
                if (selectedGroup == 1) erase();
                answers.add(answer(request, selectedGroup, 0, null));
                break;
            default:
                break;
        }
        if (dropResponses > 0) {
            int drop = Math.min(dropResponses, answers.size());
            dropResponses -= drop;
            answers.subList(0, drop).clear();
        }
        return answers;
    }

    private static byte[] answer(byte[] request, int b2, int b3, byte[] payload) {
        byte[] out = new byte[20];
        out[0] = request[0];
        out[1] = request[1];
        out[2] = (byte) b2;
        out[3] = (byte) b3;
        if (payload != null) System.arraycopy(payload, 0, out, 4, payload.length);
        return out;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >> (8 * i));
    }

    private boolean groupEmpty(int group) {
        for (int i = 0; i < GROUP_SIZE; i++) if (flash[group * GROUP_SIZE + i] != null) return false;
        return true;
    }

    private byte[] mask(int group) {
        byte[] mask = new byte[PACKET_SIZE];
        for (int i = 0; i < GROUP_SIZE && group < GROUPS; i++) {
            if (flash[group * GROUP_SIZE + i] != null) mask[i / 8] |= (byte) (1 << (i % 8));
        }
        return mask;
    }

    public void erase() {
        Arrays.fill(flash, null);
        logged = 0;
    }

    /** While the log flag is set, logs packets from the device's state: packet n goes to flash slot n % 32768. */
    public void log(int packets) {
        for (int i = 0; i < packets && logging; i++, logged++) flash[logged % flash.length] = loggedPacket(logged);
    }

    /** The packet n the device logs: n, then its complement, little-endian, then zeros. */
    public static byte[] loggedPacket(int n) {
        byte[] packet = new byte[PACKET_SIZE];
        putInt(packet, 0, n);
        putInt(packet, 4, ~n);
        return packet;
    }

    /**
     * Sends a reading as a calculated-values notification: signal status, SpO2 in percent, heart
     * rate, pulse index (sent x 100), movement and battery; 255 marks a missing one-byte reading.
     */
    public void sendSample(int signalStatus, int spO2, int heartRate, double pulseIndex, int movement, int battery) {
        int centi = (int) Math.round(pulseIndex * 100);
        notify(CALC, new byte[]{0, 0, (byte) signalStatus, (byte) spO2, (byte) heartRate, (byte) centi,
                (byte) (centi >> 8), (byte) movement, (byte) battery});
    }

    /**
     * Sends a frame as a view notification: five samples of each channel as 11-bit two's complement
     * packed low bit first, then the accelerometer in counts. Frames lost on the radio still use
     * up their sequence numbers.
     */
    public void sendFrame(int lost, int[] channel1, int[] channel2, int ax, int ay, int az) {
        viewSequence += lost;
        byte[] value = new byte[19];
        value[0] = (byte) viewSequence;
        value[1] = (byte) (viewSequence++ >> 8);
        pack(channel1, value, 2);
        pack(channel2, value, 9);
        value[16] = (byte) ax;
        value[17] = (byte) ay;
        value[18] = (byte) az;
        notify(VIEW, value);
    }

    private static void pack(int[] samples, byte[] out, int offset) {
        for (int i = 0; i < samples.length; i++) {
            for (int b = 0; b < 11; b++) {
                int bit = i * 11 + b;
                if ((samples[i] & (1 << b)) != 0) out[offset + bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
    }
}
