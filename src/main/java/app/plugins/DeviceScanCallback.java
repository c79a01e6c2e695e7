/*
 * Receives the devices from a finished scan together with its success or failure result.
 */
package app.plugins;

import app.result.Result;

import java.util.List;

public interface DeviceScanCallback {
  public void onScanResult(List<DeviceInfo> devices, Result<Void> result);
}
