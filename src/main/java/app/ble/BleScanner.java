/*
 * Lets several BleScanner objects share one platform BLE scan. Opening a scanner marks it OPEN and
 * registers it with the process-wide Scanner. The first registration starts an unfiltered
 * low-latency scan, and the last removal stops it. Platform callbacks are re-posted to the main
 * looper and then passed to each registered BleScanner, which forwards results only while OPEN. A
 * failed start closes the scanner that triggered it, and a reported scan failure closes all of
 * them, each with a ScanError result.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import app.result.Result;

import app.runtime.StateTracker;

import app.log.LogLevel;
import app.log.Logger;

/**
 * Android BLE scanner implementation.
 * 
 * All scanner instances share a single scan operation, started when the first
 * one opens and stopped when the last one closes, and are notified of device
 * discoveries.
 */
public class BleScanner extends app.scan.Scanner {

    private final Logger logger;
    /**
     * Goes from INITIALIZED to OPEN in open and to CLOSED in closeWith, and nothing moves it back,
     * so each instance can be used only once.
     */
    private final StateTracker<ScanState> state;

    public BleScanner() {
        this(null);
    }

    public BleScanner(Logger logger) {
        this.logger = Logger.of(logger);
        this.state = new StateTracker<>(ScanState.INITIALIZED, logger, LogLevel.INFO);
    }

    /**
     * A second call returns at once, so onClosed runs at most once per instance. Deregistering
     * stops the shared scan when this was the last listener.
     */
    private void closeWith(Result<Void> error) {
        if (state.is(ScanState.CLOSED)) {
            return;
        }
        state.set(ScanState.CLOSED);
        logger.info("Closed: " + error);
        Scanner.getInstance().removeListener(this);
        onClosed(error);
    }

    private static String formatDevice(String address, String name, int rssi) {
        return String.format(Locale.US, "Found device: address=%s, name=%s, rssi=%d",
                address, name, rssi);
    }

    @Override
    protected void onDeviceFound(String address, String name, int rssi, byte[] data) {
        // Drops results for a scanner closed earlier in the same delivery pass, because Scanner
        // iterates over a snapshot of its set.
        if (!state.is(ScanState.OPEN)) {
            return;
        }
        logger.debug(() -> formatDevice(address, name, rssi));
        super.onDeviceFound(address, name, rssi, data);
    }

    @Override
    public void close() {
        closeWith(Result.emptySuccess());
    }

    @Override
    public void open() {
        // Only a fresh instance may open. The state is set before registering because addListener
        // can close this instance on a failed start, and setting OPEN afterwards would overwrite
        // CLOSED.
        if (!state.is(ScanState.INITIALIZED)) {
            throw new IllegalStateException("BleScanner has already been open");
        }
        state.set(ScanState.OPEN);
        Scanner.getInstance().addListener(this);
    }

    private enum ScanState {
        INITIALIZED,
        OPEN,
        CLOSED,
    }

    private static class Scanner {
        private final HashSet<BleScanner> listeners = new HashSet<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        private final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        private final ScanCallback callback = new ScanCallbackAdapter();

        /**
         * INSTANCE, along with its Handler and adapter lookups, is created on the first
         * getInstance call, and class initialization makes that thread-safe.
         */
        public static class InstanceHolder {
            public final static Scanner INSTANCE = new Scanner();
        }

        public static Scanner getInstance() {
            return InstanceHolder.INSTANCE;
        }

        /**
         * Only the step from an empty set to one listener starts the scan; later listeners just
         * join. If the adapter or BLE scanner is missing, or startScan throws, only the triggering
         * listener is closed. That removes it again and leaves the set empty, so the next open
         * retries the start.
         */
        private void addListener(BleScanner listener) {
            boolean wasEmpty = listeners.isEmpty();
            listeners.add(listener);
            if (!wasEmpty) {
                return;
            }
            if (adapter == null) {
                listener.closeWith(ScanError.failure("NoBluetoothAdapter"));
                return;
            }
            if (scanner == null) {
                listener.closeWith(ScanError.failure("NoBleScanner"));
                return;
            }
            try {
                scanner.startScan(
                        null,
                        (new ScanSettings.Builder())
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build(),
                        callback);
            } catch (SecurityException exc) {
                listener.closeWith(ScanError.failureWithDetail("MissingPermissions", exc));
            } catch (Exception exc) {
                listener.closeWith(ScanError.failureWithDetail("UnexpectedClose", exc));
            }
        }

        /**
         * Example: with A and B open, closing A leaves {B} and the scan keeps running; closing B
         * empties the set and stops it. A SecurityException from stopScan is ignored so the close
         * still completes.
         */
        private void removeListener(BleScanner listener) {
            listeners.remove(listener);
            if (!listeners.isEmpty()) {
                return;
            }
            if (scanner == null) {
                return;
            }
            try {
                scanner.stopScan(callback);
            } catch (SecurityException ignored) {
                /* NOOP */ }
        }

        private class ScanCallbackAdapter extends ScanCallback {
            /**
             * Each registered scanner is closed with the platform error code, which empties the
             * set and stops the scan.
             */
            private void notifyScanFailed(int error) {
                // Closing a listener removes it from the set, so iterate over a copy.
                for (BleScanner listener : new ArrayList<>(listeners)) {
                    listener.closeWith(
                            ScanError.failureWithDetail(
                                    "ScanFailed", "errorCode=" + error));
                }
            }

            private void notifyDeviceFound(String address, String name, int rssi, byte[] data) {
                // Delivery order follows HashSet iteration and is unspecified. A listener may close
                // its scanner here, which removes it from the set, so iterate over a copy.
                for (BleScanner listener : new ArrayList<>(listeners)) {
                    listener.onDeviceFound(address, name, rssi, data);
                }
            }

            @Override
            public void onScanFailed(int error) {
                mainHandler.post(() -> notifyScanFailed(error));
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                ScanRecord record = result.getScanRecord();
                // The name is empty when the result has no scan record.
                String name = record != null ? record.getDeviceName() : "";
                String address = device.getAddress();
                int rssi = result.getRssi();
                // The advertisement bytes are cloned before posting, and that one copy is handed
                // to every listener.
                byte[] data = record != null ? record.getBytes().clone() : new byte[0];
                mainHandler.post(() -> notifyDeviceFound(address, name, rssi, data));
            }
        }
    }
}
