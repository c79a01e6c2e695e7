package app.util;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    /** Number of bits set in the bitmap. */
    public static int countSet(byte[] bitmap) {
        int count = 0;
        for (byte b : bitmap) count += Integer.bitCount(b & 0xFF);
        return count;
    }
}
