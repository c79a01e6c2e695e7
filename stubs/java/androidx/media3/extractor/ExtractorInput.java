// Stand-in for androidx.media3's ExtractorInput: the bytes it is given, read in pieces, with a
// peek position for sniffing.
package androidx.media3.extractor;

import java.io.EOFException;

public class ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public ExtractorInput(byte[] data) {
        this.data = data;
    }

    /** Reads up to length bytes; returns how many, or -1 at the end of the input. */
    public int read(byte[] target, int offset, int length) {
        if (position == data.length) {
            return -1;
        }
        int count = Math.min(length, data.length - position);
        System.arraycopy(data, position, target, offset, count);
        position += count;
        peekPosition = position;
        return count;
    }

    /** Copies the next length bytes from the peek position without reading them. */
    public void peekFully(byte[] target, int offset, int length) throws EOFException {
        if (data.length - peekPosition < length) {
            throw new EOFException();
        }
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
    }
}
