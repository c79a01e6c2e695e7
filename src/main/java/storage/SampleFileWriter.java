/*
 * Opens the file for appending through a buffer, so records go after any existing content. Bytes
 * reach the file only when the buffer fills, or on flush or close.
 */
package storage;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Appends records to a file: a little-endian short id, a little-endian int data length, then the
 * data.
 */
public class SampleFileWriter implements Closeable {
    private final OutputStream out;

    public SampleFileWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file, true));
    }

    public void writeRecord(short id, byte[] data) throws IOException {
        // A 6-byte header: 2 bytes of id, then 4 of length. Id 1 with 3 data bytes gives 01 00 03
        // 00 00 00, followed by the data.
        out.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(id).putInt(data.length).array());
        out.write(data);
    }

    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
