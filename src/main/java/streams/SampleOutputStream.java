package streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Rewrites the kept snoring sample file from its start. */
public class SampleOutputStream extends FileOutputStream {
    public SampleOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
