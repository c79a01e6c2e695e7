/*
 * Keeps at most one BleConnection per device id, shared by every plugin attached through it. The
 * map entry is removed when that connection dispatches its close listeners, which it does on
 * deactivation.
 */
package app.runtime.factory;

import java.util.HashMap;

public class ConnectionManager {
    private final HashMap<String, BleConnection> connections = new HashMap<>();

    private ConnectionManager() {

    }

    public static ConnectionManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private void removeConnection(final String id) {
        connections.remove(id);
    }

    /**
     * A new connection is built by the factory and gets its removal listener before it is stored.
     * An existing connection must be an instance of clazz, or this throws before attaching. The
     * plugin is attached in both cases, so passing an already attached plugin throws here.
     */
    public <T extends BleConnection> void getOrCreateConnection(final Class<T> clazz, final ConnectionFactory<T> controllerFactory, final String id, final BlePlugin blePlugin) {
        BleConnection connection = connections.get(id);
        if (connection == null) {
            connection = controllerFactory.create(id);
            connection.addCloseListener(() -> removeConnection(id));
            connections.put(id, connection);
            blePlugin.logger.info("Creating new device connection");
        } else if (!clazz.isInstance(connection)) {
            throw new IllegalStateException("Trying to create connection of type '" + clazz + "' for device id '" + id + "' but there is already one of type '" + connection.getClass() + "'");
        } else {
            blePlugin.logger.info("Attaching to existing connection");
        }
        blePlugin.attach(connection);
    }

    /**
     * @param id Id of device to get the connection for
     * @return The connection for the specified id, or null if a connection doesn't exist
     */
    public BleConnection getConnection(final String id) {
        return connections.get(id);
    }

    /**
     * The holder class defers creating the single instance until getInstance first runs.
     */
    private static class InstanceHolder{
        public static ConnectionManager INSTANCE= new ConnectionManager();
    }

    /**
     * Creates a new connection instance for the specified id
     */
    public interface ConnectionFactory<T extends BleConnection> {
        T create(String id);
    }
}
