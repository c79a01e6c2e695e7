/*
 * Reads a whole file into a string and writes a string as the whole file, both in the given
 * charset. Writing creates the file or replaces its content.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtils {
    public static String readText(File file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void writeString(File file, String text, Charset charset) throws IOException {
        Files.write(file.toPath(), text.getBytes(charset));
    }
}
