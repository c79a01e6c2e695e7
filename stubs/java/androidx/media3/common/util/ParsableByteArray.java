// Stand-in for androidx.media3's ParsableByteArray: getData() is the array, readUnsignedInt()
// reads the next 4 bytes as an unsigned big-endian int.
package androidx.media3.common.util;

public class ParsableByteArray {
    private final byte[] data;
    private int position;

    public ParsableByteArray(int size) {
        data = new byte[size];
    }

    public byte[] getData() {
        return data;
    }

    public long readUnsignedInt() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }
}
