package app.exam.session;

public interface ExamModule {
    String getName();
    /**
     * Every module has priority 0 unless it overrides this.
     */
    default int getPriority() { return 0; }

    void setCallback(ReadListener callback);

    void addListener(ExamListener progressListener);

    void removeListener(ExamListener progressListener);

    void clearListeners(ExamListener progressListener);

    void start();

    ExamResult getResult();
}
