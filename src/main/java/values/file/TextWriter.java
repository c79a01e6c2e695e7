package values.file;

import java.io.File;

public interface TextWriter {
    public boolean writeText(File file, String value, boolean atomic /* = false */);

    static final class TextWriterDefaults {
        /**
         * Bit 0b100 in seen0 marks atomic as omitted, so it defaults to false. A non-null mask0 is
         * rejected.
         */
        public static boolean writeTextWithDefaults(TextWriter thiz, File file, String value, boolean atomic /* = false */, int seen0, Object mask0 /* = null */) {
            if (mask0 != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: writeText");
            if ((seen0 & 0b100) != 0) atomic = false;
            return thiz.writeText(file, value, atomic);
        }
    }
}
