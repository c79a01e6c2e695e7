package app.log;

/**
 * A numeric status reported by a device or a connection.
 */
public interface StatusCode {
    int getCode();
}
