/*
 * Keeps one Bluetooth LE GATT connection to a device address and exposes it through the
 * RuntimeHandle contract. open() moves the state from INITIALIZED to CONNECTING and runs a connect
 * attempt. Each attempt ends either in a retry one second later or, after a successful connected
 * callback and a 600 ms delay, in service discovery; a non-empty service list moves the state to
 * CONNECTED. Every platform callback is posted to a main-looper handler, so state, the current
 * gatt and the operation queue are handled there. Reads and writes are queued Operations that
 * finish when a matching GattEvent arrives, and closeWithResult ends everything once.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import app.runtime.Characteristic;
import app.runtime.Descriptor;
import util.HexUtils;
import app.runtime.RuntimeHandle;
import app.runtime.Service;
import app.runtime.StateTracker;
import app.log.LogLevel;
import app.log.Logger;
import operation.Operation;
import operation.OperationQueue;
import app.result.Result;
import app.result.ResultCallback;

public class BleConnector
extends RuntimeHandle {
    /**
     * Null when the device has no Bluetooth adapter; open() checks this before any attempt is
     * made.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by open() and read by every run of connectRunnable, including retries.
     */
    private String address;
    /**
     * Set once discovery has been posted for the current gatt, so a repeated STATE_CONNECTED
     * callback does not post it twice; cleared after each new connectGatt.
     */
    private boolean discoveryScheduled;
    /**
     * Replaced on every connect attempt and nulled by retries and by close; callbacks carrying any
     * other instance are treated as stale and that instance is closed.
     */
    private BluetoothGatt gatt;
    /**
     * Platform callbacks and delayed runnables all go through this handler on the main looper,
     * which runs them one at a time in order; closeWithResult clears everything pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Logger logger;
    private final OperationQueue operationQueue;
    private final StateTracker<ConnectionState> state;
    private final Context context;
    /**
     * The runnables are kept as fields so the same instances can be removed from the handler by
     * scheduleRetry, onServicesDiscoveredResult and closeWithResult.
     */
    private final Runnable connectRunnable;
    private final Runnable connectTimeoutRunnable;
    private final Runnable discoverRunnable;
    private final BluetoothGattCallback gattCallback;

    public BleConnector(Context context, Logger logger) {
        // One connection attempt: the earlier gatt is closed first so only one client exists, then
        // a new one is created with autoConnect false over LE transport. Example: open(addr,
        // 10000) runs this at once; if connect() returns false it runs again 1000 ms later, and so
        // on until discovery succeeds or the 10000 ms timeout closes the connector.
        this.connectRunnable = new Runnable(){

            @Override
            public void run() {
                BleConnector.this.logger.debug("Connection attempt");
                BleConnector.closeGatt(BleConnector.this.gatt);
                BluetoothDevice bluetoothDevice = BleConnector.this.adapter.getRemoteDevice(BleConnector.this.address);
                try {
                    BleConnector.this.gatt = bluetoothDevice.connectGatt(BleConnector.this.context, false, BleConnector.this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                catch (SecurityException securityException) {
                    // A missing permission is not retried; the whole connector closes.
                    BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", "on connectGatt(): " + securityException));
                    return;
                }
                // Reset for the new gatt so that its first STATE_CONNECTED can schedule discovery.
                BleConnector.this.discoveryScheduled = false;
                if (BleConnector.this.gatt == null) {
                    // A null gatt counts as a failed attempt and goes through the normal retry
                    // path.
                    BleConnector.this.logger.warn("connectGatt returned null");
                    BleConnector.this.scheduleRetry();
                    return;
                }
                boolean started = false;
                try {
                    // A false return here counts as a failed attempt, the same as a null gatt.
                    started = BleConnector.this.gatt.connect();
                }
                catch (SecurityException securityException) {
                    BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", "on connect(): " + securityException));
                    return;
                }
                if (!started) {
                    BleConnector.this.logger.warn("connect() returned false");
                    BleConnector.this.scheduleRetry();
                }
            }
        };
        // Posted by open() only when its timeout is positive, and removed once services are found,
        // so it fires only if CONNECTED is never reached in time.
        this.connectTimeoutRunnable = new Runnable(){

            @Override
            public void run() {
                BleConnector.this.logger.debug("Timed out trying to connect");
                BleConnector.this.closeWithResult(ScanError.failure("ConnectTimeout"));
            }
        };
        // Posted 600 ms after a successful STATE_CONNECTED; the state check drops the run if the
        // connector has left CONNECTING meanwhile.
        this.discoverRunnable = new Runnable(){

            @Override
            public void run() {
                if (!BleConnector.this.state.is(ConnectionState.CONNECTING)) {
                    return;
                }
                BleConnector.this.logger.debug("Service discovery");
                boolean started = false;
                try {
                    // The outcome arrives later through onServicesDiscovered; a false return or a
                    // SecurityException is handled at once.
                    started = BleConnector.this.gatt.discoverServices();
                }
                catch (SecurityException securityException) {
                    BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", securityException));
                    return;
                }
                if (!started) {
                    BleConnector.this.logger.warn("discoverServices() returned false");
                    BleConnector.this.scheduleRetry();
                }
            }
        };
        // The platform calls these methods on a Binder thread, so each override only captures its
        // arguments and posts the real handling to the main handler, keeping the gatt so the
        // handler can tell stale instances apart.
        this.gattCallback = new BluetoothGattCallback(){

            private void handleNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray) {
                BleConnector.this.onNotification(bluetoothGatt, bluetoothGattCharacteristic, byArray);
            }

            private void handleNotificationValue(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray) {
                BleConnector.this.onNotification(bluetoothGatt, bluetoothGattCharacteristic, byArray);
            }

            private void handleConnectionState(BluetoothGatt bluetoothGatt, int status, int newState) {
                BleConnector.this.onConnectionStateChanged(bluetoothGatt, status, newState);
            }

            // These callbacks carry nothing the connector uses: for the current gatt on an open
            // connector they do nothing, and any other instance is closed by disconnectStale.
            private void staleMtu(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void stalePhyRead(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void stalePhyUpdate(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void staleRssi(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void staleReliableWrite(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void staleServiceChanged(BluetoothGatt bluetoothGatt) {
                BleConnector.this.disconnectStale(bluetoothGatt);
            }

            private void handleServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                BleConnector.this.onServicesDiscoveredResult(bluetoothGatt, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                // The platform characteristic's value can be overwritten by a later callback
                // before the posted task runs, so a copy is taken here on the callback thread.
                byte[] byArray = (byte[])bluetoothGattCharacteristic.getValue().clone();
                BleConnector.this.handler.post(() -> this.handleNotificationValue(bluetoothGatt, bluetoothGattCharacteristic, byArray));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray) {
                // This overload receives the value as its own array, so it is posted without a
                // copy.
                BleConnector.this.handler.post(() -> this.handleNotification(bluetoothGatt, bluetoothGattCharacteristic, byArray));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int n) {
                // Same snapshot as above, taken before the handoff to the main thread. A failed
                // read of a characteristic never read before has no value.
                byte[] value = bluetoothGattCharacteristic.getValue();
                byte[] byArray = value != null ? value.clone() : null;
                BleConnector.this.handler.post(new CharacteristicReadEvent(bluetoothGatt, bluetoothGattCharacteristic, byArray, n));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray, int n) {
                BleConnector.this.handler.post(new CharacteristicReadEvent(bluetoothGatt, bluetoothGattCharacteristic, byArray, n));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int n) {
                BleConnector.this.handler.post(new CharacteristicWriteEvent(bluetoothGatt, bluetoothGattCharacteristic, n));
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                // Connection changes reach onConnectionStateChanged on the handler, in arrival
                // order with the other posted events.
                BleConnector.this.handler.post(() -> this.handleConnectionState(bluetoothGatt, status, newState));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int n) {
                // The descriptor's current value is posted as it is, without a copy.
                byte[] byArray = bluetoothGattDescriptor.getValue();
                BleConnector.this.handler.post(new DescriptorReadEvent(bluetoothGatt, bluetoothGattDescriptor, byArray, n));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int n, byte[] byArray) {
                BleConnector.this.handler.post(new DescriptorReadEvent(bluetoothGatt, bluetoothGattDescriptor, byArray, n));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int n) {
                BleConnector.this.handler.post(new DescriptorWriteEvent(bluetoothGatt, bluetoothGattDescriptor, n));
            }

            @Override
            public void onMtuChanged(BluetoothGatt bluetoothGatt, int n, int n2) {
                BleConnector.this.handler.post(() -> this.staleMtu(bluetoothGatt));
            }

            @Override
            public void onPhyRead(BluetoothGatt bluetoothGatt, int n, int n2, int n3) {
                BleConnector.this.handler.post(() -> this.stalePhyRead(bluetoothGatt));
            }

            @Override
            public void onPhyUpdate(BluetoothGatt bluetoothGatt, int n, int n2, int n3) {
                BleConnector.this.handler.post(() -> this.stalePhyUpdate(bluetoothGatt));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int n, int n2) {
                BleConnector.this.handler.post(() -> this.staleRssi(bluetoothGatt));
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int n) {
                BleConnector.this.handler.post(() -> this.staleReliableWrite(bluetoothGatt));
            }

            @Override
            public void onServiceChanged(BluetoothGatt bluetoothGatt) {
                BleConnector.this.handler.post(() -> this.staleServiceChanged(bluetoothGatt));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                BleConnector.this.handler.post(() -> this.handleServicesDiscovered(bluetoothGatt, status));
            }
        };
        this.logger = Logger.of(logger);
        this.operationQueue = new OperationQueue(logger.child("operationQueue"));
        // Starts at INITIALIZED; state changes are logged at verbose level.
        this.state = new StateTracker<ConnectionState>(ConnectionState.INITIALIZED, logger, LogLevel.VERBOSE);
        this.context = context;
    }

    /**
     * Runs at most once, since later calls return at the first check. CLOSED is set first so any
     * callback handled afterwards sees it and only closes its own gatt; then pending runnables and
     * posted events are dropped, the gatt is released, queued operations are failed with the
     * result's error, and onClosed reports the result. close() passes an empty success.
     */
    private void closeWithResult(Result<Void> result) {
        if (this.state.is(ConnectionState.CLOSED)) {
            return;
        }
        this.state.set(ConnectionState.CLOSED);
        // A null token removes every callback and message on the handler, including platform
        // events already posted but not yet run.
        this.handler.removeCallbacksAndMessages(null);
        BleConnector.closeGatt(this.gatt);
        this.gatt = null;
        this.operationQueue.failAll("DeviceClosed", result.error);
        this.logger.info("Closed: " + result);
        this.onClosed(result);
    }

    /**
     * Disconnect and close each have their own try, so a SecurityException from disconnect() still
     * lets close() run; a null gatt is ignored.
     */
    private static void closeGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            }
            catch (SecurityException securityException) {
                // empty catch block
            }
            try {
                bluetoothGatt.close();
            }
            catch (SecurityException securityException) {
                // empty catch block
            }
        }
    }

    /**
     * Notifications from a stale gatt, or after close, close that gatt and are dropped; otherwise
     * the value is dispatched by the characteristic's UUID.
     */
    private void onNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray) {
        if (bluetoothGatt != this.gatt || this.state.is(ConnectionState.CLOSED)) {
            BleConnector.closeGatt(bluetoothGatt);
            return;
        }
        this.logger.verbose(() -> BleConnector.describeNotification(bluetoothGattCharacteristic, byArray));
        this.dispatchNotification(bluetoothGattCharacteristic.getUuid(), byArray);
    }

    /**
     * Only CONNECTING and CONNECTED react. In CONNECTING, STATE_CONNECTED with GATT_SUCCESS
     * schedules discovery once, STATE_CONNECTED with another status or STATE_DISCONNECTED
     * schedules a retry, and other states such as connecting or disconnecting are ignored. In
     * CONNECTED, only STATE_DISCONNECTED matters and it closes the connector with
     * DeviceDisconnected and the status.
     */
    private void onConnectionStateChanged(BluetoothGatt bluetoothGatt, int status, int newState) {
        if (bluetoothGatt != this.gatt || this.state.is(ConnectionState.CLOSED)) {
            BleConnector.closeGatt(bluetoothGatt);
            return;
        }
        this.logger.debug("gattOnConnectionStateChange status=" + status + ", newState=" + newState);
        switch (this.state.get()) {
            case CLOSED: 
            case INITIALIZED: {
                return;
            }
            case CONNECTING: {
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    if (newState != BluetoothProfile.STATE_CONNECTED) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        this.logger.warn("STATE_CONNECTED with status=" + status);
                        this.scheduleRetry();
                        return;
                    }
                    // A second STATE_CONNECTED for the same gatt would otherwise post discovery
                    // again.
                    if (this.discoveryScheduled) return;
                    this.discoveryScheduled = true;
                    // Discovery is started 600 ms after the connected callback, not from inside
                    // it.
                    this.handler.postDelayed(this.discoverRunnable, 600L);
                    return;
                }
                this.logger.warn("STATE_DISCONNECTED with status=" + status);
                this.scheduleRetry();
                return;
            }
            case CONNECTED: {
                if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
                this.closeWithResult(ScanError.failureWithDetail("DeviceDisconnected", "status=" + status));
                return;
            }
        }
    }

    /**
     * Completes a connection: a failed status or an empty service list counts as a failed attempt
     * and is retried. Otherwise the timeout is removed before the state becomes CONNECTED, so it
     * cannot close a connected device, and onConnected follows.
     */
    private void onServicesDiscoveredResult(BluetoothGatt bluetoothGatt, int status) {
        if (bluetoothGatt != this.gatt || this.state.is(ConnectionState.CLOSED)) {
            BleConnector.closeGatt(bluetoothGatt);
            return;
        }
        // Results arriving outside CONNECTING, such as another discovery after CONNECTED, are
        // ignored.
        if (!this.state.is(ConnectionState.CONNECTING)) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.logger.warn("gattOnServicesDiscovered() with status=" + status);
            this.scheduleRetry();
            return;
        }
        if (this.gatt.getServices().isEmpty()) {
            this.logger.warn("getServices() is empty");
            this.scheduleRetry();
            return;
        }
        this.handler.removeCallbacks(this.connectTimeoutRunnable);
        this.state.set(ConnectionState.CONNECTED);
        this.onConnected();
    }

    /**
     * Closes the given gatt unless it is the current one on a connector that is not closed.
     */
    private void disconnectStale(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == this.gatt && !this.state.is(ConnectionState.CLOSED)) {
            return;
        }
        BleConnector.closeGatt(bluetoothGatt);
    }

    private static String describeNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray) {
        return "Notification UUID=" + bluetoothGattCharacteristic.getUuid() + " value=[" + HexUtils.toHex(byArray) + "]";
    }

    /**
     * Drops the current gatt and any pending attempt or discovery, then posts a fresh attempt 1000
     * ms later. The connect timeout stays in place, so retries stop when it fires. Removing
     * connectRunnable first keeps at most one attempt pending even when several failures are
     * reported close together.
     */
    private void scheduleRetry() {
        this.logger.debug("Scheduled connection retry");
        BleConnector.closeGatt(this.gatt);
        this.gatt = null;
        this.handler.removeCallbacks(this.connectRunnable);
        this.handler.removeCallbacks(this.discoverRunnable);
        this.handler.postDelayed(this.connectRunnable, 1000L);
    }

    /**
     * The listener is handed to super before notifications are enabled on the platform
     * characteristic; a SecurityException closes the connector.
     */
    @Override
    public void enableNotification(Characteristic characteristic, RuntimeHandle.NotificationListener callback) {
        super.enableNotification(characteristic, callback);
        try {
            // The argument must be a GattCharacteristic; the cast reaches the platform object it
            // wraps.
            this.gatt.setCharacteristicNotification(((GattCharacteristic)characteristic).characteristic, true);
        }
        catch (SecurityException securityException) {
            this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", securityException));
        }
    }

    @Override
    public void close() {
        this.closeWithResult(Result.emptySuccess());
    }

    /**
     * Goes through the queue like reads and writes; the dummy finishes as soon as the queue runs
     * it, succeeding only if the connector is CONNECTED at that moment.
     */
    @Override
    public void ping(ResultCallback<Void> resultCallback) {
        new DummyOperation(resultCallback).attach(this.operationQueue);
    }

    /**
     * Null before CONNECTED, after close, or when the device has no such service; otherwise a new
     * wrapper is built on each call.
     */
    @Override
    public Service getService(UUID uuid) {
        if (!this.state.is(ConnectionState.CONNECTED)) {
            return null;
        }
        BluetoothGattService bluetoothGattService = this.gatt.getService(uuid);
        if (bluetoothGattService == null) {
            return null;
        }
        return new GattService(bluetoothGattService);
    }

    /**
     * One-shot: any state but INITIALIZED throws, so a closed connector cannot be reopened. A
     * missing adapter closes at once with NoBluetoothAdapter. A timeout of zero or less posts no
     * timeout, so attempts repeat until close(). The first attempt runs on the caller's thread;
     * retries run on the handler.
     */
    @Override
    public void open(String address, int timeout) {
        if (!this.state.is(ConnectionState.INITIALIZED)) {
            throw new IllegalStateException("BleConnector has already been opened");
        }
        if (this.adapter == null) {
            this.closeWithResult(ScanError.failure("NoBluetoothAdapter"));
            return;
        }
        this.logger.info("Connecting to " + address + "...");
        // Set before the first attempt so callbacks and discoverRunnable already see CONNECTING.
        this.state.set(ConnectionState.CONNECTING);
        this.address = address;
        if (timeout > 0) {
            this.handler.postDelayed(this.connectTimeoutRunnable, timeout);
        }
        this.connectRunnable.run();
    }

    @Override
    public void readCharacteristic(Characteristic characteristic, ResultCallback<byte[]> resultCallback) {
        // Each of these three methods only builds an Operation and attaches it to the queue; the
        // call returns before any GATT request starts, and the callback receives the outcome.
        new ReadCharacteristicOperation((GattCharacteristic)characteristic, resultCallback).attach(this.operationQueue);
    }

    @Override
    public void writeDescriptor(Descriptor descriptor, byte[] byArray, ResultCallback<Void> resultCallback) {
        new WriteDescriptorOperation((GattDescriptor)descriptor, byArray, resultCallback).attach(this.operationQueue);
    }

    @Override
    public void writeCharacteristic(Characteristic characteristic, byte[] byArray, ResultCallback<Void> resultCallback) {
        new WriteCharacteristicOperation((GattCharacteristic)characteristic, byArray, resultCallback).attach(this.operationQueue);
    }

    /**
     * Posted from either onCharacteristicRead overload; value may be null when the read failed.
     */
    private class CharacteristicReadEvent
    extends GattEvent {
        public final BluetoothGattCharacteristic characteristic;
        public final byte[] value;
        public final int status;

        public CharacteristicReadEvent(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] byArray, int n) {
            super(bluetoothGatt);
            this.characteristic = bluetoothGattCharacteristic;
            this.value = byArray;
            this.status = n;
        }
    }

    private class CharacteristicWriteEvent
    extends GattEvent {
        public final BluetoothGattCharacteristic characteristic;
        public final int status;

        public CharacteristicWriteEvent(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int n) {
            super(bluetoothGatt);
            this.characteristic = bluetoothGattCharacteristic;
            this.status = n;
        }
    }

    private class DescriptorReadEvent
    extends GattEvent {
        public final BluetoothGattDescriptor descriptor;
        public final byte[] value;
        public final int status;

        public DescriptorReadEvent(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, byte[] byArray, int n) {
            super(bluetoothGatt);
            this.descriptor = bluetoothGattDescriptor;
            this.value = byArray;
            this.status = n;
        }
    }

    private class DescriptorWriteEvent
    extends GattEvent {
        public final BluetoothGattDescriptor descriptor;
        public final int status;

        public DescriptorWriteEvent(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int n) {
            super(bluetoothGatt);
            this.descriptor = bluetoothGattDescriptor;
            this.status = n;
        }
    }

    /**
     * Base of the posted events: when run on the handler it repeats the stale-gatt check and
     * otherwise hands itself to the queue's progress, where the running operation's onProgress
     * decides whether it matches.
     */
    private class GattEvent
    implements Runnable {
        public final BluetoothGatt gatt;

        public GattEvent(BluetoothGatt bluetoothGatt) {
            this.gatt = bluetoothGatt;
        }

        @Override
        public void run() {
            if (this.gatt != BleConnector.this.gatt || BleConnector.this.state.is(ConnectionState.CLOSED)) {
                BleConnector.closeGatt(this.gatt);
                return;
            }
            BleConnector.this.operationQueue.progress(this);
        }
    }

    /**
     * execute stores the value on the platform characteristic and starts the write. A false start
     * finishes with OperationReturnedFalse; a true start waits for a CharacteristicWriteEvent for
     * the same characteristic, whose status chooses success or OperationFailed.
     */
    public class WriteCharacteristicOperation
    extends Operation<Void> {
        private final GattCharacteristic characteristic;
        private final byte[] value;

        public WriteCharacteristicOperation(GattCharacteristic gattCharacteristic, byte[] byArray, ResultCallback<Void> resultCallback) {
            super(resultCallback, 5000);
            this.characteristic = gattCharacteristic;
            this.value = byArray;
        }

        @Override
        public String getDetail() {
            return "UUID=" + this.characteristic.getUuid() + " value=[" + HexUtils.toHex(this.value) + "]";
        }

        @Override
        protected String getName() {
            return "WriteCharacteristic";
        }

        @Override
        public void execute() {
            boolean started;
            // Operations queued before connection, or run after close, fail with DeviceClosed
            // without touching the gatt.
            if (!BleConnector.this.state.is(ConnectionState.CONNECTED)) {
                this.finish(ScanError.failure("DeviceClosed"));
                return;
            }
            // The value is set on the shared platform object just before the write, which sends
            // the characteristic's stored value.
            this.characteristic.characteristic.setValue(this.value);
            try {
                started = BleConnector.this.gatt.writeCharacteristic(this.characteristic.characteristic);
            }
            catch (SecurityException securityException) {
                // The operation is not finished here; closing the connector calls failAll on the
                // queue instead.
                BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", securityException));
                return;
            }
            if (!started) {
                this.finish(ScanError.failure("OperationReturnedFalse"));
            }
        }

        @Override
        protected void onProgress(Object object) {
            CharacteristicWriteEvent characteristicWriteEvent;
            if (!(object instanceof CharacteristicWriteEvent)) {
                return;
            }
            // Events for another characteristic are ignored and the operation keeps waiting.
            if (!this.characteristic.characteristic.equals((characteristicWriteEvent = (CharacteristicWriteEvent)object).characteristic)) {
                return;
            }
            this.finish(characteristicWriteEvent.status == BluetoothGatt.GATT_SUCCESS ? Result.emptySuccess() : ScanError.failureWithDetail("OperationFailed", "status=" + characteristicWriteEvent.status));
        }
    }

    /**
     * Same flow as the characteristic write, matched on DescriptorWriteEvent and the platform
     * descriptor.
     */
    public class WriteDescriptorOperation
    extends Operation<Void> {
        private final GattDescriptor descriptor;
        private final byte[] value;

        public WriteDescriptorOperation(GattDescriptor gattDescriptor, byte[] byArray, ResultCallback<Void> resultCallback) {
            super(resultCallback, 5000);
            this.descriptor = gattDescriptor;
            this.value = byArray;
        }

        @Override
        public String getDetail() {
            // Includes the owning characteristic's UUID, since the same descriptor UUID can appear
            // under several characteristics.
            return "UUID=" + this.descriptor.getUuid() + " charUUID=" + this.descriptor.descriptor.getCharacteristic().getUuid() + " value=[" + HexUtils.toHex(this.value) + "]";
        }

        @Override
        protected String getName() {
            return "WriteDescriptor";
        }

        @Override
        public void execute() {
            boolean started;
            if (!BleConnector.this.state.is(ConnectionState.CONNECTED)) {
                this.finish(ScanError.failure("DeviceClosed"));
                return;
            }
            this.descriptor.descriptor.setValue(this.value);
            try {
                started = BleConnector.this.gatt.writeDescriptor(this.descriptor.descriptor);
            }
            catch (SecurityException securityException) {
                BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", securityException));
                return;
            }
            if (!started) {
                this.finish(ScanError.failure("OperationReturnedFalse"));
            }
        }

        @Override
        protected void onProgress(Object object) {
            DescriptorWriteEvent descriptorWriteEvent;
            if (!(object instanceof DescriptorWriteEvent)) {
                return;
            }
            if (!this.descriptor.descriptor.equals((descriptorWriteEvent = (DescriptorWriteEvent)object).descriptor)) {
                return;
            }
            this.finish(descriptorWriteEvent.status == BluetoothGatt.GATT_SUCCESS ? Result.emptySuccess() : ScanError.failureWithDetail("OperationFailed", "status=" + descriptorWriteEvent.status));
        }
    }

    /**
     * Nothing is set before the read starts; on GATT_SUCCESS the callback receives the array
     * carried by the event, which for the older callback is the copy taken there.
     */
    public class ReadCharacteristicOperation
    extends Operation<byte[]> {
        private final GattCharacteristic characteristic;

        public ReadCharacteristicOperation(GattCharacteristic gattCharacteristic, ResultCallback<byte[]> resultCallback) {
            super(resultCallback, 5000);
            this.characteristic = gattCharacteristic;
        }

        @Override
        public String getDetail() {
            return "UUID=" + this.characteristic.getUuid();
        }

        @Override
        protected String getName() {
            return "ReadCharacteristic";
        }

        @Override
        public void execute() {
            boolean started;
            if (!BleConnector.this.state.is(ConnectionState.CONNECTED)) {
                this.finish(ScanError.failure("DeviceClosed"));
                return;
            }
            try {
                started = BleConnector.this.gatt.readCharacteristic(this.characteristic.characteristic);
            }
            catch (SecurityException securityException) {
                BleConnector.this.closeWithResult(ScanError.failureWithDetail("MissingPermissions", securityException));
                return;
            }
            if (!started) {
                this.finish(ScanError.failure("OperationReturnedFalse"));
            }
        }

        @Override
        protected void onProgress(Object object) {
            CharacteristicReadEvent characteristicReadEvent;
            if (!(object instanceof CharacteristicReadEvent)) {
                return;
            }
            // Reads of other characteristics are ignored and the operation keeps waiting.
            if (!this.characteristic.characteristic.equals((characteristicReadEvent = (CharacteristicReadEvent)object).characteristic)) {
                return;
            }
            this.finish(characteristicReadEvent.status == BluetoothGatt.GATT_SUCCESS ? Result.success(characteristicReadEvent.value) : ScanError.failureWithDetail("OperationFailed", "status=" + characteristicReadEvent.status));
        }
    }

    public class DummyOperation
    extends Operation<Void> {
        public DummyOperation(ResultCallback<Void> resultCallback) {
            super(resultCallback, 0);
        }

        @Override
        protected String getName() {
            return "Dummy";
        }

        /**
         * Finishes inside execute, so it never waits for a GattEvent.
         */
        @Override
        public void execute() {
            this.finish(!BleConnector.this.state.is(ConnectionState.CONNECTED) ? ScanError.failure("DeviceClosed") : Result.emptySuccess());
        }

        @Override
        public String toString() {
            return "Dummy";
        }
    }

    /**
     * INITIALIZED until open(), CONNECTING through attempts and retries, CONNECTED once services
     * are found; CLOSED is final and can be entered from any state through closeWithResult.
     */
    private static enum ConnectionState {
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        CLOSED;

    }
}
