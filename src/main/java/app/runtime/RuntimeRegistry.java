package app.runtime;

/**
 * Hands out runtimes. The application installs the instance at start.
 */
public abstract class RuntimeRegistry {
    private static RuntimeRegistry instance;

    public static synchronized RuntimeRegistry getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Missing RuntimeRegistry configuration");
        }
        return instance;
    }

    public static synchronized void setInstance(RuntimeRegistry instance) {
        RuntimeRegistry.instance = instance;
    }

    public abstract Runtime createRuntime();

    /**
     * A new runtime each call, so cancelAll on it touches only its own timers.
     */
    public Runtime getRuntime() {
        return createRuntime();
    }
}
