package app.exception;

/**
 * A failed operation's error, passed on as the cause.
 */
public class WrappedException extends Exception {
    public WrappedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
