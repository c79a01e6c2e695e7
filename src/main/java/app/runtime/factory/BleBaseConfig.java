/*
 * Holds the process-wide config that BaseBleDevice asks for connectors. setInstance must run
 * first, since getInstance throws while the config is unset or set to null.
 */
package app.runtime.factory;

import app.log.Logger;
import app.runtime.RuntimeHandle;

/**
 * Handles any static configuration for BaseBleDevice
 */
public abstract class BleBaseConfig {
    private static BleBaseConfig instance;

    public synchronized static BleBaseConfig getInstance(){
        if(instance==null)
            throw new IllegalStateException("Missing BleBaseConfig configuration");
        return instance;
    }

    public static synchronized void setInstance(BleBaseConfig instance) {
        BleBaseConfig.instance = instance;
    }

    public abstract RuntimeHandle createConnector(Logger logger);
}
