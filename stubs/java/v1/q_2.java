// Stand-in for an outside library's obfuscated extractor input (v1.q_2): reads the bytes it is
// given, with a peek position (o, h) ahead of the read position (b, readFully).
package v1;

import java.io.EOFException;
import java.io.IOException;

public class q_2 {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public q_2(byte[] data) {
        this.data = data;
    }

    /** The input's length in bytes. */
    public long getLength() {
        return data.length;
    }

    /**
     * Reads length bytes into target. Returns false when allowEndOfInput is set and the input
     * ends before the first byte; ending anywhere else throws EOFException.
     */
    public boolean b(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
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
        b(target, offset, length, false);
    }

    /** Peeks length bytes into target from the peek position and moves it past them. */
    public void o(byte[] target, int offset, int length) throws IOException {
        if (data.length - peekPosition < length) {
            throw new EOFException();
        }
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
    }

    /** Moves the peek position length bytes on. */
    public void h(int length) throws IOException {
        if (data.length - peekPosition < length) {
            throw new EOFException();
        }
        peekPosition += length;
    }
}
