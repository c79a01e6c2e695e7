package app.scan;

import java.util.Arrays;

/**
 * Takes the manufacturer specific data (company id and payload) out of a raw advertisement.
 */
public final class MsDataEncoder {
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private MsDataEncoder() {
    }

    /**
     * Walks the length-type-value structures; the first manufacturer specific one is returned,
     * an empty array when there is none.
     */
    public static byte[] encode(byte[] advertisement) {
        int pos = 0;
        while (pos < advertisement.length) {
            int length = advertisement[pos] & 0xFF;
            // A zero length ends the significant part; a structure past the end is cut off.
            if (length == 0 || pos + length >= advertisement.length) {
                break;
            }
            if ((advertisement[pos + 1] & 0xFF) == TYPE_MANUFACTURER_SPECIFIC_DATA) {
                return Arrays.copyOfRange(advertisement, pos + 2, pos + 1 + length);
            }
            pos += length + 1;
        }
        return new byte[0];
    }
}
