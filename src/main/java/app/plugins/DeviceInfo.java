package app.plugins;

import app.core.Message;
import app.core.MessageBuilder;

/**
 * One named device from a scan; msData is the record data after MsDataEncoder.
 */
public class DeviceInfo implements Message {
  public final String id;
  public final String name;
  public final byte[] msData;

  public DeviceInfo(String id, String name, byte[] msData) {
    this.id = id;
    this.name = name;
    this.msData = msData;
  }

  @Override
  public MessageBuilder serialize() {
    return new MessageBuilder().
      put("id", id).
      put("name", name).
      put("msData", msData);
  }
}
