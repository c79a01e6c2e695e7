package app.packet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Store of fixed-size packets indexed from 0. With a flash file, packet i is kept at offset
 * i * packetSize of the file, a slot of all 0xFF bytes (erased flash) being a missing packet;
 * the packets already in the file are loaded when the codec is built.
 */
public class PacketCodec {
    private final int packetSize;
    private final byte[][] packets;
    private final boolean[] toWrite;
    private final File flashFile;
    private RandomAccessFile flash;
    private int count;

    public PacketCodec(int packetSize, int packetCount, File flashFile) {
        this.packetSize = packetSize;
        this.packets = new byte[packetCount][];
        this.toWrite = new boolean[packetCount];
        this.flashFile = flashFile;
        if (flashFile != null && flashFile.exists()) load();
    }

    private void load() {
        byte[] slot = new byte[packetSize];
        try (FileInputStream in = new FileInputStream(flashFile)) {
            for (int i = 0; i < packets.length && in.readNBytes(slot, 0, packetSize) == packetSize; i++) {
                if (!isErased(slot)) store(i, slot.clone());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isErased(byte[] data) {
        for (byte b : data) if (b != (byte) 0xFF) return false;
        return true;
    }

    private void store(int index, byte[] data) {
        if (packets[index] == null) count++;
        packets[index] = Arrays.copyOf(data, packetSize);
    }

    /** The packet, or null when it is missing. */
    public byte[] getPacket(int index) {
        return index < packets.length ? packets[index] : null;
    }

    /** Stores a packet read from a device, and saves it in the flash file if there is one. */
    public void setPacket(int index, byte[] data) {
        store(index, data);
        if (flashFile == null) return;
        try {
            if (flash == null) flash = new RandomAccessFile(flashFile, "rw");
            // Slots skipped over are left erased
            byte[] erased = new byte[packetSize];
            Arrays.fill(erased, (byte) 0xFF);
            while (flash.length() < (long) index * packetSize) {
                flash.seek(flash.length());
                flash.write(erased);
            }
            flash.seek((long) index * packetSize);
            flash.write(packets[index]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores a packet to be written to a device. */
    public void put(int index, byte[] data) {
        store(index, data);
        toWrite[index] = true;
    }

    public boolean needsWrite(int index) {
        return index < toWrite.length && toWrite[index];
    }

    /** Number of packets held. */
    public int getCount() {
        return count;
    }

    /** Number of packet slots. */
    public int packetCount() {
        return packets.length;
    }

    /** Number of packets {@link #write} puts out: up to the last packet held. */
    public int encodedLength() {
        int last = packets.length;
        while (last > 0 && packets[last - 1] == null) last--;
        return last;
    }

    /** Closes the flash file so that all it holds is saved before the packets are put out. */
    public void prepare() {
        if (flash == null) return;
        try {
            flash.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            flash = null;
        }
    }

    /**
     * Writes the packets in order up to the last one held; a missing packet is written as erased
     * flash (0xFF bytes) when fillMissing is set, and skipped otherwise.
     */
    public void write(OutputStream out, boolean fillMissing) throws IOException {
        byte[] erased = new byte[packetSize];
        Arrays.fill(erased, (byte) 0xFF);
        int length = encodedLength();
        for (int i = 0; i < length; i++) {
            if (packets[i] != null) out.write(packets[i]);
            else if (fillMissing) out.write(erased);
        }
    }
}
