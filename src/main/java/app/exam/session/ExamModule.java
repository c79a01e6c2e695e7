package app.exam.session;

public interface ExamModule {
    String getName();
    /**
     * Every module has foreground service type 0 unless it overrides this.
     */
    default int getForegroundServiceType() { return 0; }

    void onPeriodicEvent(ReadListener listener);

    void onCancelling(ExamListener progressListener);

    void onFinishing(ExamListener progressListener);

    void onStarting(ExamListener progressListener);

    void start();

    ExamResult getResult();
}
