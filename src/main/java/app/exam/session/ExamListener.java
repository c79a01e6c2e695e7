/*
 * Callbacks through which exam work reports success, progress with an optional step and value,
 * retryable errors and final errors.
 */
package app.exam.session;

public interface ExamListener {
    void onSuccess();
    void onProgress();
    void onProgress(String step, int value);
    void onProgress(String step);
    void onRetryable(String error, Runnable retryCallback);
    void onError(String error);
}
