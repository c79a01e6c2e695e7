package app.util;

/**
 * Reads the samples of a sensor frame: samples of 11 bits each, two's complement, packed low bit
 * first from the offset on (five samples fill 7 bytes).
 */
public final class FloatReader {
    private static final int BITS = 11;

    private FloatReader() {
    }

    public static void read(byte[] data, int offset, float[] samples) {
        for (int i = 0; i < samples.length; i++) {
            int value = 0;
            for (int b = 0; b < BITS; b++) {
                int bit = i * BITS + b;
                if ((data[offset + bit / 8] & (1 << (bit % 8))) != 0) value |= 1 << b;
            }
            samples[i] = (value << (32 - BITS)) >> (32 - BITS);
        }
    }
}
