package streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** Reads the kept snoring sample file: its header, then 16-bit little-endian PCM. */
public class SampleInputStream extends FileInputStream {
    public SampleInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
