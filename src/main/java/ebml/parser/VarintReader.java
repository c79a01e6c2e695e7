/*
 * Reads one length-prefixed integer whose first byte's highest set bit gives its total length of 1
 * to 8 bytes. state 1 records that the first byte and length are already read, so if reading the
 * remaining bytes throws, the next call resumes with them; reset clears this.
 */
package ebml.parser;

import java.io.IOException;

import androidx.media3.extractor.ExtractorInput;

final class VarintReader {
    private static final long[] lengthMasks = {128, 64, 32, 16, 8, 4, 2, 1};
    private final byte[] buffer = new byte[8];
    private int length;
    private int state;

    public VarintReader() {
    }

    public static long readVarintValue(byte[] buffer2, int length2, boolean removeLengthMask) {
        long value = ((long) buffer2[0]) & 255;
        if (removeLengthMask) {
            // Clears the marker bit, e.g. 0x40 0x02 gives 2 instead of 16386.
            value &= lengthMasks[length2 - 1] ^ -1;
        }
        for (int i = 1; i < length2; i++) {
            value = (value << 8) | ((long) (buffer2[i] & 255));
        }
        return value;
    }

    /**
     * Returns the 1-based position of the highest set bit among the low 8 bits, e.g. 0x20 gives 3;
     * 0 gives -1.
     */
    public static int lengthFromMask(int mask) {
        int index = 0;
        while (true) {
            long[] masks = lengthMasks;
            if (index >= masks.length) {
                return -1;
            }
            if ((masks[index] & ((long) mask)) != 0) {
                return index + 1;
            }
            index++;
        }
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Returns -1 at end of input before the first byte when that is allowed, and -2 when the
     * length exceeds maximumAllowedLength, leaving those bytes unread.
     */
    public long readVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws IOException {
        if (this.state == 0) {
            if (!input.readFully(this.buffer, 0, 1, allowEndOfInput)) {
                return -1;
            }
            int lengthFromMask = lengthFromMask(this.buffer[0] & 255);
            this.length = lengthFromMask;
            if (lengthFromMask != -1) {
                this.state = 1;
            } else {
                throw new IllegalStateException("No valid varint length mask found");
            }
        }
        int i = this.length;
        if (i > maximumAllowedLength) {
            this.state = 0;
            return -2;
        }
        if (i != 1) {
            input.readFully(this.buffer, 1, i - 1);
        }
        this.state = 0;
        return readVarintValue(this.buffer, this.length, removeLengthMask);
    }

    public void reset() {
        this.state = 0;
        this.length = 0;
    }
}
