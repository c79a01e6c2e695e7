/*
 * Keeps one current value and logs "State old -> new" at the chosen level on every set, even when
 * the value does not change.
 */
package app.runtime;

import app.log.LogLevel;
import app.log.Logger;

/**
 * Holds a state and logs each change at the given level.
 */
public class StateTracker<T> {
    private T state;
    private final Logger logger;
    private final LogLevel level;

    public StateTracker(T initial, Logger logger, LogLevel level) {
        this.state = initial;
        this.logger = Logger.of(logger);
        this.level = level;
    }

    public T get() {
        return state;
    }

    public boolean is(T state) {
        // Compares by reference, so only the same instance or enum constant matches.
        return this.state == state;
    }

    public void set(T state) {
        logger.logMessage("", level, "State " + this.state + " -> " + state);
        this.state = state;
    }
}
