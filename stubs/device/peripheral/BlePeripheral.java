// Stand-in for a BLE peripheral (a device), driven through Robolectric's Bluetooth shadows.
package peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Stand-in for a BLE peripheral (a plain stand-in, for tests and the start only), driven through
 * Robolectric's Bluetooth shadows. It advertises its name and manufacturer data to LE scans,
 * accepts GATT connections to its address, offers the device-information service (serial number
 * 2A25, firmware revision 2A26) and answers reads, writes and descriptor writes from its own state.
 * More services are added with addCharacteristic; subclasses answer writes by overriding onWrite
 * and send notifications with notify.
 */
public class BlePeripheral {
    public static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    public static final UUID SERIAL_NUMBER = uuid16(0x2A25);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    public static final UUID CCCD = uuid16(0x2902);

    public final String address;
    public final String name;
    public final int companyId;
    public final byte[] manufacturerData;
    public int rssi = -60;
    /** While false, every connection attempt fails (status 133, as an out-of-range device). */
    public boolean acceptConnections = true;

    private final LinkedHashMap<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /** The device's state: the value of each characteristic. */
    private final HashMap<UUID, byte[]> values = new HashMap<>();
    private final HashSet<UUID> notifying = new HashSet<>();
    /** Live connections and the app's callback of each. */
    private final LinkedHashMap<BluetoothGatt, BluetoothGattCallback> connections = new LinkedHashMap<>();

    public BlePeripheral(String address, String name, int companyId, byte[] manufacturerData,
                         String serialNumber, String firmwareRevision) {
        this.address = address;
        this.name = name;
        this.companyId = companyId;
        this.manufacturerData = manufacturerData;
        addCharacteristic(DEVICE_INFORMATION, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ,
                serialNumber.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(DEVICE_INFORMATION, FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                firmwareRevision.getBytes(StandardCharsets.UTF_8));
    }

    public static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    /** Turns the phone's Bluetooth adapter on or off. */
    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setEnabled(enabled);
    }

    /**
     * Adds a characteristic (and its service when new). A characteristic that notifies or
     * indicates gets a client configuration descriptor.
     */
    public BluetoothGattCharacteristic addCharacteristic(UUID service, UUID uuid, int properties, byte[] value) {
        BluetoothGattService gattService = services.get(service);
        if (gattService == null) {
            gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(service, gattService);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // The shadow gatt answers a read only when the characteristic holds a value.
        characteristic.setValue(new byte[0]);
        gattService.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
        values.put(uuid, value);
        return characteristic;
    }

    /** The device no longer offers the service (to later connections). */
    public void removeService(UUID service) {
        BluetoothGattService gattService = services.remove(service);
        if (gattService != null) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                characteristics.remove(characteristic.getUuid());
            }
        }
    }

    public boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
    }

    public boolean isConnected() {
        return !connections.isEmpty();
    }

    /** The advertisement: flags, complete local name (when the device has one), manufacturer specific data. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (name != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            out.write(nameBytes.length + 1);
            out.write(0x09);
            out.write(nameBytes, 0, nameBytes.length);
        }
        out.write(manufacturerData.length + 3);
        out.write(0xFF);
        out.write(companyId & 0xFF);
        out.write(companyId >> 8);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }

    /**
     * Starts advertising (scans started later see it too) and accepting connections to its
     * address.
     */
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            shadowOf(scanner).addScanResult(result);
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        for (BluetoothGattService service : services.values()) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
    }

    /** Ends every connection from the device's side. */
    public void disconnect(int status) {
        for (BluetoothGatt gatt : new ArrayList<>(connections.keySet())) {
            BluetoothGattCallback callback = connections.remove(gatt);
            callback.onConnectionStateChange(gatt, status, BluetoothGatt.STATE_DISCONNECTED);
        }
    }

    /** Sends a notification on every connection that turned notifications of the characteristic on. */
    public void notify(UUID characteristic, byte[] value) {
        values.put(characteristic, value);
        if (!notifying.contains(characteristic)) {
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = characteristics.get(characteristic);
        for (BluetoothGatt gatt : new ArrayList<>(connections.keySet())) {
            connections.get(gatt).onCharacteristicChanged(gatt, gattCharacteristic, value.clone());
        }
    }

    /** The value a read gets. */
    protected byte[] onRead(UUID characteristic) {
        return values.get(characteristic);
    }

    /** A value the app wrote; it is kept as the characteristic's value. */
    protected void onWrite(UUID characteristic, byte[] value) {
        values.put(characteristic, value);
    }

    /** A descriptor write; on the configuration descriptor it turns notifications on or off. */
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
        if (!CCCD.equals(descriptor)) {
            return;
        }
        if (value != null && value.length > 0 && (value[0] & 0x03) != 0) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
    }

    /**
     * Sits between the shadow gatt and the app's callback: it answers for the device, and passes
     * what the app should see on.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (!acceptConnections) {
                    app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                    return;
                }
                // Configuration descriptors start off on each new connection.
                notifying.clear();
                connections.put(gatt, app);
            } else {
                connections.remove(gatt);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] answer = onRead(characteristic.getUuid());
            characteristic.setValue(answer);
            app.onCharacteristicRead(gatt, characteristic, answer, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristic.setValue(onRead(characteristic.getUuid()));
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            onWrite(characteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BlePeripheral.this.onDescriptorWrite(descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), descriptor.getValue());
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
