/*
 * Base listener whose sample and EMG callbacks do nothing, so a subclass overrides only the ones
 * it needs and is dispatched to by OximeterModule.
 */
package app.oximeter;

import app.log.Logger;
import app.runtime.factory.BleConnection;
import app.runtime.factory.BlePlugin;

public class DeviceListener extends BlePlugin implements
    OximeterSensorModule.SampleListener,
    OximeterSensorModule.EMGListener
{
    public DeviceListener() {
    }

    public DeviceListener(Logger logger) {
        super(logger);
    }

    @Override
    public void onSpO2(byte[] ble_data, int spo2, int hr, double pulse_index, int signal_status, int movement, int battery) {
    }

    @Override
    public void onEMG(byte[] ble_data, int seq, float[] e1, float[] e2, float imu_x, float imu_y, float imu_z) {
    }

    public OximeterDevice getDeviceWrapper() {
        BleConnection connection = this.getConnection();

        // Also covers a null connection, since instanceof is false for null.
        if (!(connection instanceof OximeterModule))
        {
            return null;
        }

        return ((OximeterModule)connection).getDevice();
    }
}
