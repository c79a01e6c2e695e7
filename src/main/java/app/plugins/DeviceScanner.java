/*
 * Runs one timed Bluetooth LE scan as an AsyncTask and reports the named devices it saw.
 * checkAdapter chooses the path: an enabled adapter scans at once, a disabled one goes through the
 * delegate's ensurePermissions first, and otherwise the task fails. startScan opens a BleScanner,
 * schedules its close after four seconds on the main looper, and buffers the named advertisements.
 * The scanner's result callback finishes the task. onFinished then turns the buffered records into
 * DeviceInfo objects and passes them, together with the result, to the callback.
 */
package app.plugins;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.permissions.ActivityDelegate;

import app.ble.BleScanner;
import app.ble.ScanError;

import app.scan.MsDataEncoder;
import app.scan.SampleBuffer;
import app.scan.ScanRecord;
import app.scan.Scanner;

import app.result.Result;

import app.task.AsyncTask;

public class DeviceScanner {
  /**
   * Used as the failure value when the adapter is off and cannot be turned on through a delegate.
   */
  public static class AdapterUnavailableException extends Exception {}

  /**
   * Runs one scan and hands the named devices seen, plus the outcome, to the callback in onFinished.
   */
  private static class ScanTask extends AsyncTask<Void> {
    private final ActivityDelegate permissions;
    private final DeviceScanCallback callback;
    private final SampleBuffer samples = new SampleBuffer(0);
    private Result<Void> result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public ScanTask(ActivityDelegate permissions, DeviceScanCallback callback) {
      this.permissions = permissions;
      this.callback = callback;
    }

    private void checkAdapter() {
      Object error;

      if (adapter != null) {
        if (adapter.isEnabled()) {
          startScan();
          return;
        }
        // With a delegate, ensurePermissions is given startScan, and startScan checks again
        // whether the adapter is enabled.
        if (permissions != null) {
          permissions.ensurePermissions(this::startScan);
          return;
        }
        // Without a delegate a disabled adapter fails the scan; a missing adapter fails with
        // ScanError "NoBluetoothAdapter" instead.
        error = new AdapterUnavailableException();
      } else {
        error = new ScanError("NoBluetoothAdapter", null);
      }

      result = Result.failure(error);
      finish();
    }

    private void onSample(String deviceId, String deviceName, int rssi, byte[] data) {
      // Advertisements without a device name are dropped.
      if (deviceName != null) samples.add(deviceId, deviceName, rssi, data);
    }

    private void onResult(Result result) {
      this.result = result;
      finish();
    }

    @Override
    protected void onExecute() {
      checkAdapter();
    }

    @Override
    public void onFinished(Void value) {
      List<DeviceInfo> devices = new ArrayList<>();
      for (ScanRecord record : samples.records()) {
        devices.add(new DeviceInfo(record.id, record.name, MsDataEncoder.encode(record.data)));
      }
      // If the scan ended before the four-second timeout, this removes the pending scanner close
      // so it does not run later.
      mainHandler.removeCallbacksAndMessages(null);
      callback.onScanResult(devices, result);
    }

    public void startScan() {
      // startScan may run after ensurePermissions, so the adapter state is checked again here.
      if (!adapter.isEnabled()) {
        result = Result.failure(new AdapterUnavailableException());
        finish();
        return;
      }

      Scanner scanner = new BleScanner();
      // Stop scanning after four seconds
      mainHandler.postDelayed(scanner::close, 4000);
      scanner.setSampleCallback(this::onSample);
      scanner.setResultCallback(this::onResult);
      // The callbacks are set before open so that samples and the result reach this task from the
      // start.
      scanner.open();
    }
  }

  public static void scan(ActivityDelegate permissions, DeviceScanCallback callback) {
    new ScanTask(permissions, callback).execute();
  }
}
