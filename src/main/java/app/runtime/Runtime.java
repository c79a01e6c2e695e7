package app.runtime;

/**
 * Runs timers. Implemented by app.ble.MainScheduler on the main looper.
 */
public interface Runtime {
    void postDelayed(Runnable callback, int delay);

    void cancelAll();
}
