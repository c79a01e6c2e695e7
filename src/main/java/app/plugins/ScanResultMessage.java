package app.plugins;

import java.util.List;

import app.core.Message;
import app.core.MessageBuilder;

/**
 * error is null on success, otherwise "missingPermissions" or "other".
 */
public class ScanResultMessage implements Message {
  public List<DeviceInfo> devices;
  public String error;

  @Override
  public MessageBuilder serialize() {
    return new MessageBuilder().
      put("devices", MessageBuilder.encodeList(devices)).
      put("error", error);
  }
}
