package app.runtime.factory;

import app.common.RefCountedSource;
import app.log.LogLevel;
import app.log.LogSink;
import app.log.StatusCode;
import app.log.StatusMessage;
import app.result.Result;
import app.runtime.Runtime;
import app.runtime.RuntimeRegistry;

/**
 * Bluetooth connection that is composed of a set of plugins for different functionality.
 */
public abstract class BleConnection {
    private final RefCountedSource<CloseListener> closeListeners = new RefCountedSource<>();
    /**
     * Name of the connection (for debugging)
     */
    public final String name;
    /**
     * Forwards each log entry to the logger of every currently attached plugin.
     */
    public final LogSink logSink = new LogSink() {
        @Override
        public void logStatus(final String tag, final LogLevel severity, final StatusCode status) {
            final StatusMessage message = StatusMessage.from(status);
            for (final BlePlugin blePlugin : plugins.items()) {
                blePlugin.logger.logStatus(tag, severity, message);
            }
        }

        @Override
        public void logMessage(final String tag, final LogLevel severity, final String message) {
            for (final BlePlugin blePlugin : plugins.items()) {
                blePlugin.logger.logMessage(tag, severity, message);
            }
        }
    };
    protected final RefCountedSource<BlePlugin> plugins = new RefCountedSource<BlePlugin>() {
        @Override
        protected void onActivate() {
            // Acquires the runtime before calling onOpen, so onOpen and the retries it schedules
            // can use runtime.
            runtime = RuntimeRegistry.getInstance().getRuntime();
            BleConnection.this.onOpen();
        }

        @Override
        protected void onDeactivate() {
            // Order matters: the runtime is released and the field cleared before onClose, and
            // close listeners run last.
            runtime.cancelAll();
            runtime = null;
            BleConnection.this.onClose();
            // ConnectionManager registers one of these listeners to drop the connection from its
            // map.
            closeListeners.dispatch(CloseListener::onClosed);
        }

        @Override
        protected void onAdded(BlePlugin blePlugin) {
            // A plugin added after the connection is open is told about it at once.
            if (connected) {
                blePlugin.onConnected();
            }
        }
    };

    private Runtime runtime;
    private Result<Void> openResult;
    private boolean connected;

    public BleConnection(String name) {
        this.name = name;
    }

    private static void notifyPlugin(final Result<Void> result, final BlePlugin blePlugin) {
        blePlugin.onConnectionFailed(result);
    }


    protected abstract void onOpen();

    protected abstract void onClose();

    /**
     * Handles connection logic
     *
     * @param result The Result that tells whether the connection opened successfully
     */
    protected void onDeviceClosed(final Result<Void> result) {
        // Marks the connection as not open and stores the result returned by getOpenResult. A
        // retry is scheduled only while the runtime is held.
        connected = false;
        openResult = result;
        if (runtime != null) {
            // Retry opening after a delay
            runtime.postDelayed(this::onOpen, 1000);
        }
        // Notify the plugins of the result
        plugins.dispatch(plugin -> notifyPlugin(result, plugin));
    }

    protected void onOpenFinished() {
        // Set before notifying, so plugins added during the callbacks also see the open state.
        connected = true;
        plugins.dispatch(BlePlugin::onConnected);
    }

    public void addCloseListener(CloseListener listener) {
        closeListeners.addListener(listener);
    }

    // Tells whether the current open/close operation succeeded
    public Result<Void> getOpenResult() {
        return openResult;
    }

    public boolean isOpen() {
        return connected;
    }

    public interface CloseListener {
        void onClosed();
    }
}
