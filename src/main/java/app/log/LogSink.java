package app.log;

import java.util.function.Supplier;

/**
 * Receives log entries. A sink either filters and writes entries (isEnabled/write) or takes them
 * whole (logMessage/logStatus).
 */
public abstract class LogSink {

    protected boolean isEnabled(String tag, LogLevel level) {
        return true;
    }

    protected void write(String tag, LogLevel level, String message) {
    }

    public void logMessage(String tag, LogLevel level, String message) {
        if (isEnabled(tag, level)) {
            write(tag, level, message);
        }
    }

    public void logStatus(String tag, LogLevel level, StatusCode status) {
        logMessage(tag, level, StatusMessage.from(status).toString());
    }

    /**
     * The message is built only when the entry is enabled.
     */
    void log(String tag, LogLevel level, Supplier<String> message) {
        if (isEnabled(tag, level)) {
            logMessage(tag, level, message.get());
        }
    }
}
