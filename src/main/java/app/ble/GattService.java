/*
 * Adapts a platform BluetoothGattService to the app's Service interface. It delegates UUID and
 * characteristic lookup, wraps each found characteristic in a new GattCharacteristic, and returns
 * null when none matches.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import app.runtime.Characteristic;
import app.runtime.Service;

public class GattService implements Service {
    public final BluetoothGattService service;

    public GattService(BluetoothGattService service) {
        this.service = service;
    }

    @Override
    public UUID getUuid() {
        return service.getUuid();
    }

    @Override
    public Characteristic getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            return null;
        }
        return new GattCharacteristic(characteristic);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the UUID alone and accepts any Service implementation, so wrappers of two
        // different services with the same UUID are equal.
        return obj != null
                && (obj instanceof Service)
                && getUuid().equals(((Service) obj).getUuid());
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }
}
