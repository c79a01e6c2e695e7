/*
 * Receives oximeter sample notifications and hands them, decoded, to at most one listener of each
 * kind. onConnected finds the oximeter service and both characteristics, closing the device if any
 * is missing, then for each enabled flag writes the configuration descriptor and registers a
 * handler. onCalcNotify decodes computed readings; onViewNotify decodes two five-value float
 * blocks, a sequence counter used to count dropped packets, and optional accelerometer bytes.
 * Write failures close the device with the wrapped error.
 */
package app.oximeter;

import java.util.UUID;

import app.result.Result;
import app.runtime.error.MissingAttributeException;
import app.exception.WrappedException;
import app.runtime.Characteristic;
import app.runtime.Descriptor;
import app.runtime.RuntimeHandle;
import app.runtime.Service;
import app.runtime.StandardDescriptors;
import app.runtime.factory.BlePluginBase;
import app.util.FloatReader;

public class OximeterSensorModule extends BlePluginBase
{
    private static final UUID oximeterServiceUuid = UUID.fromString("7a3c0001-52e4-4d8a-9b1f-6c2d8e4f1a70");

    /**
     * Characteristic ID for calculated values (hr/spo2/...) notifications
     */
    private static final UUID calcCharUuid = UUID.fromString("7a3c0002-52e4-4d8a-9b1f-6c2d8e4f1a70");

    /**
     * Characteristic ID for view notifications.
     */
    private static final UUID viewCharUuid = UUID.fromString("7a3c0003-52e4-4d8a-9b1f-6c2d8e4f1a70");

    public interface SampleListener
    {
        void onSpO2(byte[] ble_data, int spo2, int hr, double pulse_index, int signal_status, int movement, int battery);
    }

    public interface EMGListener
    {
        void onEMG(byte[] ble_data, int seq, float[] e1, float[] e2, float imu_x, float imu_y, float imu_z);
    }

    private SampleListener sampleListener;
    EMGListener emgListener;

    /**
     * Indicates that calculated values are enabled.
     */
    private final boolean useCalc;

    /**
     * Indicates that realtime values are enabled.
     */
    private final boolean useView;

    /**
     * Characteristics delivering calculated values and view notifications.
     */
    private Characteristic calcChar;
    private Characteristic viewChar;

    /**
     * Last sequence number on viewChar, -1 until the first notification.
     */
    private int lastSeq = -1;

    /**
     * Kept as fields so the same listener instance is passed every time a handler is given to the
     * connector.
     */
    private final RuntimeHandle.NotificationListener calcHandler = this::onCalcNotify;
    private final RuntimeHandle.NotificationListener viewHandler = this::onViewNotify;

    public OximeterSensorModule(boolean useCalc, boolean useView)
    {
        super("GarritraModule");
        this.useCalc = useCalc;
        this.useView = useView;
    }

    public void setSampleListener(SampleListener sampleListener)
    {
        this.sampleListener = sampleListener;
    }

    public void setSampleListenerEMG(EMGListener emgListener)
    {
        this.emgListener = emgListener;
    }

    private void onViewNotify(Characteristic characteristic, byte[] value)
    {
        // Notifications under 16 bytes are dropped without telling the listener.
        if (value.length < 16)
        {
            return;
        }

        int nb_lost = 0;

        // Unsigned 16-bit little-endian counter from bytes 0 and 1.
        int seq = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8); // Sequence

        float[] e1 = new float[5];
        float[] e2 = new float[5];

        FloatReader.read(value, 2, e1);
        FloatReader.read(value, 9, e2);

        // Example: lastSeq 10 and seq 14 give 3 lost; a repeated or smaller seq, as when the
        // counter restarts, gives 0.
        if (lastSeq != -1 && seq > lastSeq)
        {
            // Get the number of messages we missed between the last message and the current one
            nb_lost = seq - lastSeq - 1; // Number minus the one we have received
        }

        // Updated even when seq went backwards, so the next gap is measured from this packet.
        lastSeq = seq;

        // Acceleration values are only present in longer notifications
        float imu_x;
        float imu_y;
        float imu_z;

        // Bytes 16 to 18 are signed, so each axis value is byte × 0.01563 × 9.81, e.g. 64 gives
        // about 9.81 and -64 about -9.81.
        if (value.length >= 19)
        {
            imu_x = value[16] * 0.01563F * 9.81F;
            imu_y = value[17] * 0.01563F * 9.81F;
            imu_z = value[18] * 0.01563F * 9.81F;
        }
        else
        {
            imu_x = 0.0F;
            imu_y = 0.0F;
            imu_z = 0.0F;
        }

        if (this.emgListener != null)
        {
            // The seq argument carries lost packets times 5, e.g. 3 lost becomes 15, not the raw
            // counter.
            this.emgListener.onEMG(value, nb_lost * 5, e1, e2, imu_x, imu_y, imu_z);
        }
    }

    private void onCalcNotify(Characteristic characteristic, byte[] value)
    {
        // Needs bytes 0..8; shorter notifications are ignored.
        if (value.length < 9)
        {
            return;
        }

        if (this.sampleListener != null)
        {
            // Bytes 0 and 1 are not decoded here, and each reading is read as unsigned.
            this.sampleListener.onSpO2(
                value,
                value[3] & 0xFF, // SpO2
                value[4] & 0xFF, 						// Heart rate
                ((value[5] & 0xFF) | ((value[6] & 0xFF) << 8)) * 0.01, // Pulse index
                value[2] & 0xFF, 					 // Signal status
                value[7] & 0xFF,                     // Movement
                value[8] & 0xFF                      // Battery
            );
        }
    }

    private void onCalcWritten(Result<Void> result)
    {
        if (!result.isSuccess)
        {
            // Failed, request connection update
            closeDevice(Result.failure(new WrappedException(result.getError())));
        }
    }

    private void onViewWritten(Result<Void> result)
    {
        if (!result.isSuccess)
        {
            // Failed, request connection update
            closeDevice(Result.failure(new WrappedException(result.getError())));
        }
    }

    @Override
    protected void onClosed()
    {
        this.getConnector().registerListener(this.calcHandler);
        this.getConnector().registerListener(this.viewHandler);
    }

    @Override
    protected void onConnected()
    {
        // Get oximeter service
        Service service = this.getConnector().getService(oximeterServiceUuid);

        // Final yet assigned inside each flag branch, at most once per path.
        final Descriptor calcCharacteristicConfiguration, viewCharacteristicConfiguration;

        if (service == null)
        {
            closeDevice(Result.failure(
                new MissingAttributeException(oximeterServiceUuid, "Oximeter")));
            return;
        }

        // Both characteristics are required even when their flag is off.
        this.calcChar = service.getCharacteristic(calcCharUuid);
        if (this.calcChar == null)
        {
            closeDevice(Result.failure(
                new MissingAttributeException(calcCharUuid, "Calc")));
            return;
        }

        this.viewChar = service.getCharacteristic(viewCharUuid);
        if (this.viewChar == null)
        {
            closeDevice(Result.failure(
                new MissingAttributeException(viewCharUuid, "View")));
            return;
        }

        if (useCalc)
        {
            calcCharacteristicConfiguration =
                this.calcChar.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);

            if (calcCharacteristicConfiguration == null)
            {
                // Returning here also skips the view setup.
                closeDevice(Result.failure(
                    new MissingAttributeException(calcCharUuid, "Calc CCFG descriptor")));
                return;
            }

            // 0x01,0x00 is the little-endian client characteristic configuration value that turns
            // notifications on.
            this.getConnector().writeDescriptor(
                calcCharacteristicConfiguration, new byte[]{ 0x01, 0x00 }, this::onCalcWritten);

            this.getConnector().enableNotification(this.calcChar, this.calcHandler);
        }

        if (useView)
        {
            viewCharacteristicConfiguration =
                this.viewChar.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);

            if (viewCharacteristicConfiguration == null)
            {
                closeDevice(Result.failure(
                    new MissingAttributeException(viewCharUuid, "View CCFG descriptor")));
                return;
            }

            this.getConnector().writeDescriptor(
                viewCharacteristicConfiguration, new byte[]{ 0x01, 0x00 }, this::onViewWritten);

            this.getConnector().enableNotification(this.viewChar, this.viewHandler);
        }
    }

    /**
     * Codes are explicit and 6 has no constant, so a code is not the ordinal: NO_FINGER has
     * ordinal 6 but code 7.
     */
    public enum ModuleState
    {
        STANDBY(0),
        OXIMETER(1),
        CHARGING(2),
        TRANSMIT(3),
        LOGGING(4),
        TEST(5),
        NO_FINGER(7);

        public final int code;

        ModuleState(int code)
        {
            this.code = code;
        }
    }

}
