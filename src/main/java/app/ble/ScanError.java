/*
 * Describes a scan failure as a message plus an optional detail, stored as the detail's toString,
 * and wraps it in a failed Result.
 */
package app.ble;

import app.result.Result;

public class ScanError {
    public final String message;
    public final String detail;

    public ScanError(String message, Object detail) {
        this.message = message;
        this.detail = detail != null ? detail.toString() : null;
    }

    public static <T> Result<T> failure(String message) {
        return failureWithDetail(message, null);
    }

    public static <T> Result<T> failureWithDetail(String message, Object detail) {
        return Result.failure(new ScanError(message, detail));
    }

    @Override
    public String toString() {
        // Example: ScanFailed with detail errorCode=2 prints "ScanFailed: errorCode=2", and a null
        // detail prints the message alone.
        return detail != null ? (message + ": " + detail) : message;
    }
}
