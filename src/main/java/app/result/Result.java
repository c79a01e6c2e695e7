/*
 * Immutable outcome holder: a success with an optional value, or a failure with an error object;
 * the constructor forbids having both.
 */
package app.result;

public final class Result<SuccessType> {

    public final boolean isSuccess;
    public final SuccessType value;
    public final Object error;

    private Result(boolean success, SuccessType value, Object error) {
        if (value != null && error != null) {
            throw new IllegalArgumentException("Both results are non-null");
        }
        this.isSuccess = success;
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> failure(Object error) {
        return new Result<>(false, null, error);
    }

    /**
     * Success with a null value, for operations that produce nothing.
     */
    public static <T> Result<T> emptySuccess() {
        return new Result<>(true, null, null);
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    /**
     * Only valid on a failure; a Throwable error is returned as is, and anything else, null
     * included, is wrapped in a ResultException.
     */
    public Throwable getError() {
        if (isSuccess) {
            throw new IllegalStateException("Result is not failure");
        }
        if (error instanceof Throwable) {
            return (Throwable)error;
        } else {
            return new ResultException(error);
        }
    }

    @Override
    public String toString() {
        return isSuccess ? "Success: " + value : "Failure: " + error;
    }
}
