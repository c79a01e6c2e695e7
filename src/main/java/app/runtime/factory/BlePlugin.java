/*
 * Links a plugin to one BleConnection by adding it to that connection's plugin source, which then
 * calls onConnected and onConnectionFailed.
 */
package app.runtime.factory;

import app.log.Logger;
import app.result.Result;

/**
 * Base for components attached to a {@link BleConnection}; its callbacks do nothing by default.
 */
public class BlePlugin {
    protected final Logger logger;
    private BleConnection connection;

    public BlePlugin() {
        this(null);
    }

    public BlePlugin(final Logger logger) {
        this.logger = Logger.of(logger);
    }

    public void attach(BleConnection connection) {
        // Attaching twice throws, even to the same connection; call detach first.
        if (this.connection != null)
            throw new IllegalStateException("Already attached to a connection");
        this.connection=connection;
        connection.plugins.addListener(this);
    }

    public void detach() {
        var connection=this.connection;
        // Detaching a plugin that is not attached does nothing.
        if(connection==null)
            return;
        connection.plugins.removeListener(this);
        this.connection=null;
    }

    protected BleConnection getConnection() {
        return connection;
    }

    public void onConnectionFailed(Result<Void> result){

    }

    /**
     * Called after the connection is established
     */
    public void onConnected() {

    }
}
