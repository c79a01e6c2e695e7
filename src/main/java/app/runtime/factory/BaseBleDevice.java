/*
 * Wraps one BLE connector for a device. The constructor gets the connector from the BleBaseConfig
 * instance, hooks its connect and close callbacks, and attaches each plugin. connect moves
 * NOT_CONNECTED to CONNECTING and opens the connector. Once the connector reports a connection,
 * readDeviceInfo checks the Device Information service and its two characteristics, issues both
 * reads, calls each stored plugin's onConnected and pings; the ping reply sets CONNECTED and calls
 * the open listener. A missing attribute, a failed read or a connector close leads to close, which
 * closes the connector, then runs each plugin's onClosed and the close callback.
 */
package app.runtime.factory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import app.log.LogLevel;
import app.log.Logger;
import app.result.Result;
import app.runtime.Service;
import app.runtime.Characteristic;
import app.runtime.RuntimeHandle;
import app.runtime.StateTracker;
import app.runtime.error.MissingAttributeException;
import app.runtime.error.ReadFailedException;

public class BaseBleDevice {

    private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    /**
     * Keyed by each plugin's exact runtime class, so if two plugins share a class only the later
     * stays in the map, and only that one gets onConnected and onClosed.
     */
    private final HashMap<Class<? extends BlePluginBase>, BlePluginBase> pluginsByClass = new HashMap<>();
    private final Logger logger;
    /**
     * connect only runs from NOT_CONNECTED and close returns early once the state is CLOSED, so a
     * closed device can neither reopen nor close twice.
     */
    private StateTracker<ConnectionState> connectionState;
    private CloseCallback closeCallback;
    private OpenListener openListener;
    private String serialNumber;
    private String firmwareVersion;
    protected final RuntimeHandle bleConnector;

    public BaseBleDevice(final Logger logger,
                         final BlePluginBase... plugins) {
        this.logger = Logger.of(logger);
        this.connectionState=new StateTracker<>(ConnectionState.NOT_CONNECTED,this.logger, LogLevel.VERBOSE);
        // Throws IllegalStateException unless BleBaseConfig.setInstance was called with a non-null
        // config before any device is built.
        bleConnector= BleBaseConfig.getInstance().createConnector(this.logger.child("connector"));
        bleConnector.setOnConnected(this::readDeviceInfo);
        bleConnector.setOnClosed(this::onConnectorClosed);
        for (final BlePluginBase plugin : plugins) {
            plugin.attachTo(this.logger.child(plugin.name), this);
            pluginsByClass.put(plugin.getClass(), plugin);
        }

    }

    private void onFirmwareRevisionRead(final Result result) {
        if (!result.isSuccess) {
            close(Result.failure(new ReadFailedException(result.getError())));
            return;
        }
        // The firmware text is decoded as UTF-8 as it stands, unlike the serial number, which is
        // filtered byte by byte.
        firmwareVersion = new String((byte[]) result.value, StandardCharsets.UTF_8);
    }

    private void onSerialNumberRead(final Result result) {
        if (!result.isSuccess) {
            close(Result.failure(new ReadFailedException(result.getError())));
            return;
        }
        // Non-printable bytes are replaced with '.'
        final char[] chars = new char[((byte[]) result.value).length];
        for (int i = 0; i < chars.length; i++) {
            // Casting a signed byte sign-extends it, so every byte from 0x80 to 0xFF becomes a
            // char above 126 and turns into '.'. For example 0x41 stays 'A', while 0x0A and 0xC3
            // both become '.'.
            char byteChar = (char) ((byte[]) result.value)[i];
            if ((byteChar < 32) || (byteChar > 126)) {
                byteChar = '.';
            }
            chars[i] = byteChar;
        }
        serialNumber = new String(chars);
    }

    private void onConnectionStateChanged(Result result) {
        // Reached through ping, after both reads and the plugins' onConnected calls.
        connectionState.set(ConnectionState.CONNECTED);

        // Read into a local so that the null check and the call use the same listener.
        var listener=openListener;
        if(listener!=null)
            listener.onOpen();
    }

    private void onConnectorClosed(final Result<Void> result) {
        close(result);
    }

    /**
     * Runs from the connector's connected callback. Each missing attribute closes the device with
     * a MissingAttributeException and returns before any read is issued.
     */
    private void readDeviceInfo() {
        var connector= bleConnector;

        final Service deviceInfoService = connector.getService(deviceInfoServiceUuid);
        if (deviceInfoService == null) {
            close(Result.failure(new MissingAttributeException(deviceInfoServiceUuid, "Device info")));
            return;
        }
        final Characteristic firmwareRevisionChara = deviceInfoService.getCharacteristic(firmwareRevisionUuid);
        if (firmwareRevisionChara == null) {
            close(Result.failure(new MissingAttributeException(firmwareRevisionUuid, "FwRevision")));
            return;
        }
        final Characteristic serialNumberChara = deviceInfoService.getCharacteristic(serialNumberUuid);
        if (serialNumberChara == null) {
            close(Result.failure(new MissingAttributeException(serialNumberUuid, "SerialNumber")));
            return;
        }

        // Reads are issued before the plugins' onConnected. CONNECTED is set only later, through
        // ping.
        connector.readCharacteristic(firmwareRevisionChara, this::onFirmwareRevisionRead);
        connector.readCharacteristic(serialNumberChara, this::onSerialNumberRead);
        for (final BlePluginBase blePluginBase : pluginsByClass.values()) {
            blePluginBase.onConnected();
        }
        connector.ping(this::onConnectionStateChanged);

    }

    /**
     * Closes with an empty success result; once the device is closed, further calls do nothing.
     */
    public void close(){
        close(Result.emptySuccess());
    }

    /**
     * Disposes of the Ble Connection (if it isn't already closed)
     *
     * @param result The Result that caused the close() (or else Ok)
     */
    protected void close(final Result<Void> result) {
        if(connectionState.is(ConnectionState.CLOSED)){
            // Already closed
            return;
        }
        // CLOSED is set before the connector is closed, so if closing the connector fires
        // onConnectorClosed, that re-entrant close returns at the check above and the plugins and
        // callback run only once.
        connectionState.set(ConnectionState.CLOSED);

        bleConnector.close();
        logger.info("Closed: " + result);
        // Close any substates
        for (final BlePluginBase blePluginBase : pluginsByClass.values()) {
            // Each plugin's onClosed is its close hook.
            blePluginBase.onClosed();
        }
        // Read into a local before the null check. The callback gets the result that caused this
        // close, or an empty success when close() was called.
        var callback= closeCallback;
        if(callback!=null)
            callback.onClose(result);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The serial number text read from the Device Information service at connect. */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Gets a plugin
     *
     * @param pluginClazz The plugin Class to get
     * @param <T>         The Type of the plugin Class
     * @return Either the State of the requested Plugin Class, or null if that Plugin Class hasn't been used in this connection
     */
    public <T extends BlePluginBase> T getPlugin(final Class<T> pluginClazz) {
        // The lookup uses the exact class, so asking for a superclass of a stored plugin returns
        // null. The unchecked cast holds because each entry is keyed by its own class.
        return (T) pluginsByClass.get(pluginClazz);
    }

    public boolean isConnected() {
        // False before the ping reply arrives, and again after close.
        return connectionState.is(ConnectionState.CONNECTED);
    }

    public void connect(String address, int timeout) {
        // A device opens only once: any later connect throws, even after close.
        if(!connectionState.is(ConnectionState.NOT_CONNECTED)){
            throw new IllegalStateException("BaseBleDevice has already been open");
        }
        connectionState.set(ConnectionState.CONNECTING);
        bleConnector.open(address, timeout);
    }

    public void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback=closeCallback;
    }

    public void setOpenListener(OpenListener openListener) {

        this.openListener=openListener;
    }

    public interface OpenListener{
        void onOpen();
    }

    public interface CloseCallback {
        void onClose(Result<Void> result);
    }

    public enum ConnectionState {
        NOT_CONNECTED, CONNECTING, CONNECTED, CLOSED
    }
}
