/*
 * Wraps a failed read's cause, prefixing its message with "Read failed: ".
 */
package app.runtime.error;

public class ReadFailedException extends Exception {
    public ReadFailedException(Throwable cause) {
        super("Read failed: " + cause.getMessage(), cause);
    }
}
