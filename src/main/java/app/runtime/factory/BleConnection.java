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
    public final LogSink bleCallbacks = new LogSink() {
        @Override
        public void logStatus(final String tag, final LogLevel severity, final StatusCode status) {
            final StatusMessage message = StatusMessage.from(status);
            for (final BlePlugin blePlugin : pluginsFuture.items()) {
                blePlugin.connector2.logStatus(tag, severity, message);
            }
        }

        @Override
        public void logMessage(final String tag, final LogLevel severity, final String message) {
            for (final BlePlugin blePlugin : pluginsFuture.items()) {
                blePlugin.connector2.logMessage(tag, severity, message);
            }
        }
    };
    protected final RefCountedSource<BlePlugin> pluginsFuture = new RefCountedSource<BlePlugin>() {
        @Override
        protected void onActivate() {
            // Acquires the runtime before calling onOpen, so onOpen and the retries it schedules
            // can use bleService.
            bleService = RuntimeRegistry.getInstance().getRuntime();
            BleConnection.this.onOpen();
        }

        @Override
        protected void onDeactivate() {
            // Order matters: the runtime is released and the field cleared before onClose, and
            // close listeners run last.
            bleService.cancelAll();
            bleService = null;
            BleConnection.this.onClose();
            // ConnectionManager registers one of these listeners to drop the connection from its
            // map.
            closeListeners.dispatch(CloseListener::onClosed);
        }

        @Override
        protected void onAdded(BlePlugin blePlugin) {
            // A plugin added after the connection is open is told about it at once.
            if (connected) {
                blePlugin.onConnected2();
            }
        }
    };

    private Runtime bleService;
    private Result<Void> pendingFuture;
    private boolean connected;

    public BleConnection(String name) {
        this.name = name;
    }

    private static void notifyPlugin(final Result<Void> pendingFuture, final BlePlugin blePlugin) {
        blePlugin.onConnectionFailed(pendingFuture);
    }


    protected abstract void onOpen();

    protected abstract void onClose();

    /**
     * Handles connection logic
     *
     * @param future The Future that tells whether the connection opened successfully
     */
    protected void onOpened(final Result<Void> future) {
        // Marks the connection as not open and stores the result returned by getOpenFuture. A
        // retry is scheduled only while the runtime is held.
        connected = false;
        pendingFuture = future;
        if (bleService != null) {
            // Retry opening after a delay
            bleService.postDelayed(this::onOpen, 1000);
        }
        // Notify the plugins of the result
        pluginsFuture.dispatch(plugin -> notifyPlugin(future, plugin));
    }

    protected void onOpenFinished() {
        // Set before notifying, so plugins added during the callbacks also see the open state.
        connected = true;
        pluginsFuture.dispatch(BlePlugin::onConnected2);
    }

    public void addCloseListener(CloseListener task) {
        closeListeners.addListener(task);
    }

    // Tells whether the current open/close operation succeeded
    public Result<Void> getOpenFuture() {
        return pendingFuture;
    }

    public boolean isOpen() {
        return connected;
    }

    public interface CloseListener {
        void onClosed();
    }
}
