// Stand-in for an outside library's obfuscated byte array reader (t0.x_2): e() is the array,
// I() reads the next 4 bytes as an unsigned big-endian int.
package t0;

public class x_2 {
    private final byte[] data;
    private int position;

    public x_2(int size) {
        data = new byte[size];
    }

    public byte[] e() {
        return data;
    }

    public long I() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }
}
