package app.exam.session;

public interface ExamListener {
    void onStart();
    void onFinish();
    void onProgress(String step, int value);
    void onError(String error);
    /**
     * The callback given here lets the listener start a retry of the failed step.
     */
    void onRetryable(String error, Runnable retryCallback);
    void onWarning(String warning);
}
