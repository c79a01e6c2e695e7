/*
 * Wraps a platform GATT descriptor as the runtime Descriptor; the connector casts back to it for
 * writes. Equality and hash code use only the UUID against any Descriptor, so same-UUID
 * descriptors of different characteristics compare equal.
 */
package app.ble;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import app.runtime.Descriptor;

public class GattDescriptor
implements Descriptor
{
    public final BluetoothGattDescriptor descriptor;

    public GattDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        this.descriptor = bluetoothGattDescriptor;
    }

    @Override
    public UUID getUuid() {
        return this.descriptor.getUuid();
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof Descriptor && this.getUuid().equals(((Descriptor)object).getUuid());
    }

    @Override
    public int hashCode() {
        return this.getUuid().hashCode();
    }
}
