package values.file;

/**
 * A value kept in a file.
 */
public interface Value {
}
