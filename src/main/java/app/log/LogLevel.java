package app.log;

import java.util.Locale;

/**
 * Severity of a log entry, from the most detailed to the most severe.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    public boolean isAtLeast(LogLevel level) {
        return ordinal() >= level.ordinal();
    }

    /**
     * Reads a level by name, in any case. An empty or unknown name gives the default.
     */
    public static LogLevel parse(String name, LogLevel defaultLevel) {
        if (name != null) {
            for (LogLevel level : values()) {
                if (level.name().equals(name.toUpperCase(Locale.US))) {
                    return level;
                }
            }
        }
        return defaultLevel;
    }
}
