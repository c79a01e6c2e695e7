/*
 * Scan reply sent to Flutter: the devices are encoded with encodeList, and error is null,
 * "missingPermissions" or "other".
 */
package app.plugins;

import java.util.List;

import serialization.JsonSerializable;
import serialization.JsonBuilder;

public class ScanResultMessage implements JsonSerializable {
  public List<DeviceInfo> devices;
  public String error;

  @Override
  public JsonBuilder serialize() {
    return new JsonBuilder().
      put("devices", JsonBuilder.encodeList(devices)).
      put("error", error);
  }
}
