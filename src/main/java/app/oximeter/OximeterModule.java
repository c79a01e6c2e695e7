/*
 * Connection type for an oximeter: opening builds an OximeterDevice with both notification kinds
 * on, ties the device's open and close events to this connection's lifecycle, and relays every
 * sensor sample to all DeviceListener plugins through plugins.dispatch. Closing the connection
 * closes the device. register goes through ConnectionManager, which returns the existing
 * connection for a deviceId or creates one with the name constructor.
 */
package app.oximeter;

import app.log.Logger;
import app.result.Result;
import app.runtime.factory.BleConnection;
import app.runtime.factory.ConnectionManager;

/**
 * Oximeter connection.
 */
public class OximeterModule extends BleConnection
{
    public OximeterModule(String name)
    {
        super(name);
    }

    /**
     * Null until onOpen runs, so getDevice and onClose must allow for that.
     */
    private OximeterDevice device;

    private void forwardEMG(byte[] ble_data, int seq, float[] e1, float[] e2, float imu_x,
                            float imu_y, float imu_z)
    {
        // Each DeviceListener plugin receives the same arrays, not copies.
        this.plugins.dispatch(DeviceListener.class, listener ->
            OximeterModule.notifyEMG(ble_data, seq, e1, e2, imu_x, imu_y, imu_z, listener));
    }

    /**
     * Get an existing or new connection.
     */
    public static void register(String deviceId, DeviceListener listener)
    {
        ConnectionManager.getInstance().getOrCreateConnection(OximeterModule.class,
            OximeterModule::new, deviceId, listener);
    }

    private static void onDeviceReady(OximeterModule connection)
    {
        // Lets the connection finish opening only once the device reports it is open.
        connection.onOpenFinished();
    }

    private static void onDeviceClosed(OximeterModule module, Result<Void> result)
    {
        module.onDeviceClosed(result);
    }

    private static void notifySpO2(byte[] ble_data, int spo2, int hr, double pulse_index,
                                      int signal_status, int movement, int battery, DeviceListener callback)
    {
        callback.onSpO2(ble_data, spo2, hr, pulse_index, signal_status, movement, battery);
    }

    private static void notifyEMG(
        byte[] ble_data,
        int seq,
        float[] e1, float[] e2,
        float imu_x, float imu_y, float imu_z,
        DeviceListener callback)
    {
        callback.onEMG(ble_data, seq, e1, e2, imu_x, imu_y, imu_z);
    }

    private void forwardSpO2(byte[] ble_data, int spo2, int hr, double pulse_index,
                                int signal_status, int movement, int battery)
    {
        this.plugins.dispatch(DeviceListener.class, listener ->
            OximeterModule.notifySpO2(
                ble_data, spo2, hr, pulse_index, signal_status, movement, battery, listener));
    }

    @Override
    protected void onOpen()
    {
        // A fresh device is built on every open; the previous one is replaced.
        this.device = new OximeterDevice(
            new Logger(this.logSink, "device"),
            true, // Calculated values
            true); // Realtime IMU values

        // Listeners are set before connect so no open or close event can be missed.
        this.device.setOpenListener(() -> onDeviceReady(this));
        this.device.setCloseCallback((result) -> onDeviceClosed(this, result));

        this.device.oximeterModule.setSampleListener(this::forwardSpO2);
        this.device.oximeterModule.setSampleListenerEMG(this::forwardEMG);
        this.device.connect(name, 10000);
    }

    @Override
    protected void onClose()
    {
        // Guards a close that comes before any open.
        if (this.device != null)
        {
            this.device.close();
        }
    }

    public OximeterDevice getDevice()
    {
        return this.device;
    }
}
