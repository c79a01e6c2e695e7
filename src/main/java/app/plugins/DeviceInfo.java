/*
 * Describes one device found by a scan as JSON. msData holds the scan record bytes after
 * DeviceScanner passes them through MsDataEncoder.encode.
 */
package app.plugins;

import serialization.JsonSerializable;
import serialization.JsonBuilder;

public class DeviceInfo implements JsonSerializable {
  public final String id;
  public final String name;
  public final byte[] msData;

  public DeviceInfo(String id, String name, byte[] msData) {
    this.id = id;
    this.name = name;
    this.msData = msData;
  }

  @Override
  public JsonBuilder serialize() {
    return new JsonBuilder().
      put("id", id).
      put("name", name).
      put("msData", msData);
  }
}
