/*
 * Wraps a platform GATT characteristic as the runtime Characteristic; the connector's operations
 * cast back to it to reach the platform object. Descriptor lookup returns a new GattDescriptor, or
 * null when the descriptor is absent. Equality and hash code use only the UUID and accept any
 * Characteristic, so wrappers of two distinct platform characteristics with the same UUID compare
 * equal.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import app.runtime.Characteristic;
import app.runtime.Descriptor;

public class GattCharacteristic
implements Characteristic
{
    public final BluetoothGattCharacteristic characteristic;

    public GattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public UUID getUuid() {
        return this.characteristic.getUuid();
    }

    @Override
    public Descriptor getDescriptor(UUID uuid) {
        BluetoothGattDescriptor bluetoothGattDescriptor = this.characteristic.getDescriptor(uuid);
        if (bluetoothGattDescriptor == null) {
            return null;
        }
        return new GattDescriptor(bluetoothGattDescriptor);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Characteristic) {
            Characteristic characteristic = (Characteristic)object;
            return this.getUuid().equals(characteristic.getUuid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getUuid().hashCode();
    }
}
