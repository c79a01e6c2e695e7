package app.runtime.factory;

import app.log.Logger;
import app.result.Result;
import app.runtime.RuntimeHandle;

public class BlePluginBase {
    protected final String name;
    protected Logger logger;
    private BaseBleDevice device;

    public BlePluginBase(String name) {

        this.name = name;
    }

    /**
     * Called from the BaseBleDevice constructor. Until then device is null, and the methods below
     * throw NullPointerException.
     */
    void attachTo(Logger logger, BaseBleDevice device) {
        this.device = device;
        this.logger = Logger.of(logger);
    }

    protected void closeDevice(Result<Void> result) {
        // Closes the owning device with the given result; all its plugins then get onClosed.
        device.close(result);
    }

    protected RuntimeHandle getConnector() {
        return device.bleConnector;
    }

    protected BaseBleDevice getDevice() {
        return device;
    }

    protected boolean isConnected() {
        return device.isConnected();
    }

    /**
     * Called after connection established to read other info
     */
    protected void onConnected() {

    }

    /**
     * Called when the device connection is closed
     */
    protected void onClosed() {
    }
}
