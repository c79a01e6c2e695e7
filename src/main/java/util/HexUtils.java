package util;

public final class HexUtils {
    private HexUtils() {
    }

    /**
     * Bytes as two lower-case hex digits each, separated by spaces; "null" for null.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
        }
        return builder.toString();
    }
}
