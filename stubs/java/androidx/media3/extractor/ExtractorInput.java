// Stand-in for androidx.media3's ExtractorInput: the bytes it is given, read in pieces, with a
// peek position for sniffing.
package androidx.media3.extractor;

import java.io.EOFException;
import java.io.IOException;

public class ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public ExtractorInput(byte[] data) {
        this.data = data;
    }

    /** The input's length in bytes. */
    public long getLength() {
        return data.length;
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

    /**
     * Reads length bytes into target. Returns false when allowEndOfInput is set and the input
     * ends before the first byte; ending anywhere else throws EOFException.
     */
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        if (allowEndOfInput && position == data.length && length > 0) {
            return false;
        }
        if (data.length - position < length) {
            throw new EOFException();
        }
        System.arraycopy(data, position, target, offset, length);
        position += length;
        peekPosition = position;
        return true;
    }

    public void readFully(byte[] target, int offset, int length) throws IOException {
        readFully(target, offset, length, false);
    }

    /** Copies the next length bytes from the peek position without reading them. */
    public void peekFully(byte[] target, int offset, int length) throws EOFException {
        if (data.length - peekPosition < length) {
            throw new EOFException();
        }
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
    }

    /** Moves the peek position length bytes on. */
    public void advancePeekPosition(int length) throws IOException {
        if (data.length - peekPosition < length) {
            throw new EOFException();
        }
        peekPosition += length;
    }
}
