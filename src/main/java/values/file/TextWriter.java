package values.file;

import java.io.File;

public interface TextWriter {
    public boolean writeText(File file, String value, boolean atomic /* = false */);

    static final class TextWriterDefaults {
        /**
         * Bit 0b100 in defaultsMask marks atomic as omitted, so it defaults to false. A non-null
         * handler is rejected.
         */
        public static boolean writeTextWithDefaults(TextWriter writer, File file, String value, boolean atomic /* = false */, int defaultsMask, Object handler /* = null */) {
            if (handler != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: writeText");
            if ((defaultsMask & 0b100) != 0) atomic = false;
            return writer.writeText(file, value, atomic);
        }
    }
}
