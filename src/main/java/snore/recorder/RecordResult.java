package snore.recorder;

/** A type safe failure/success result (Rust-like enum) to be passed to listeners in {@link PcmListener},
 * {@link ByteListener}. */
public class RecordResult {
    /**
     * Shared by all successes; error == null is what marks success.
     */
    private final static RecordResult OK = new RecordResult(null);
    private final String error;

    private RecordResult(String error) {
        this.error = error;
    }

    public static RecordResult failure(String error) {
        // Null is rejected because it would make the result read as a success.
        if (error == null) {
            throw new IllegalArgumentException("error cannot be null");
        } else {
            return new RecordResult(error);
        }
    }

    public static RecordResult success() {
        return OK;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
