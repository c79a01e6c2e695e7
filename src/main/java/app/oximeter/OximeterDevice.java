/*
 * Bundles the sensor and info plugins into one device; the flags pick calculated and realtime
 * notifications, and both plugins are fetched back through getPlugin.
 */
package app.oximeter;

import app.log.Logger;
import app.runtime.factory.BaseBleDevice;

public class OximeterDevice extends BaseBleDevice
{
    public final OximeterSensorModule oximeterModule;
    public final DeviceInfoModule infoModule;

    public OximeterDevice(Logger logger, boolean calculated, boolean rawIMU)
    {
        super(logger,
            new OximeterSensorModule(calculated, rawIMU),
            new DeviceInfoModule());

        this.oximeterModule = getPlugin(OximeterSensorModule.class);
        this.infoModule = getPlugin(DeviceInfoModule.class);
    }
}
