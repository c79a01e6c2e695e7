package streams;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /** Returns false when the stream ends before the buffer is full. */
    public static boolean readFully(InputStream stream, byte[] buffer) throws IOException {
        int pos = 0;
        while (pos < buffer.length) {
            final int len = stream.read(buffer, pos, buffer.length - pos);
            if (len == -1) {
                return false;
            }
            pos += len;
        }
        return true;
    }
}
