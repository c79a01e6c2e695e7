/*
 * Builds slash-joined tags and forwards entries to a LogSink; child loggers share the sink and
 * only extend the tag, and every call is dropped when the sink is null.
 */
package app.log;

import java.util.function.Supplier;

/**
 * Writes tagged entries to a sink. Children add their name to the tag. A logger without a sink
 * drops everything.
 */
public class Logger {
    private static final Logger NOOP = new Logger(null, "");

    private final LogSink sink;
    public final String tag;

    public Logger(LogSink sink, String tag) {
        this.sink = sink;
        // A null tag becomes empty so that join always gets a non-null parent.
        this.tag = tag != null ? tag : "";
    }

    /**
     * The given logger, or one that drops everything when it is null.
     */
    public static Logger of(Logger logger) {
        return logger != null ? logger : NOOP;
    }

    public Logger child(String name) {
        return new Logger(sink, join(tag, name));
    }

    /**
     * A null or empty name keeps the parent, and an empty parent gives the name alone; parent
     * "ble" with name "scan" gives "ble/scan", and parent "" gives "scan".
     */
    private static String join(String parent, String name) {
        if (name == null || name.isEmpty()) {
            return parent;
        }
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    public void logMessage(String tag, LogLevel level, String message) {
        if (sink != null) {
            sink.logMessage(join(this.tag, tag), level, message);
        }
    }

    public void logStatus(String tag, LogLevel level, StatusCode status) {
        if (sink != null) {
            sink.logStatus(join(this.tag, tag), level, status);
        }
    }

    /**
     * Hands the supplier to the sink, so the text is built only when the level is enabled; unlike
     * logMessage, no extra tag is joined here.
     */
    private void log(LogLevel level, Supplier<String> message) {
        if (sink != null) {
            sink.log(tag, level, message);
        }
    }

    public void verbose(Supplier<String> message) {
        log(LogLevel.VERBOSE, message);
    }

    public void debug(String message) {
        logMessage("", LogLevel.DEBUG, message);
    }

    public void debug(Supplier<String> message) {
        log(LogLevel.DEBUG, message);
    }

    public void info(String message) {
        logMessage("", LogLevel.INFO, message);
    }

    public void warn(String message) {
        logMessage("", LogLevel.WARN, message);
    }

    public void error(String message) {
        logMessage("", LogLevel.ERROR, message);
    }

    public void error(Supplier<String> message) {
        log(LogLevel.ERROR, message);
    }
}
