/*
 * Holds one snapshot of a sensor's connection status and its latest readings, and turns it into a
 * JSON message tagged with type "state".
 */
package app.plugins;

import serialization.JsonSerializable;
import serialization.JsonBuilder;

public class ConnectionStateMessage implements JsonSerializable {
  public final boolean connected;
  public final String error;
  /**
   * The readings are boxed types so each one can be null until the sensor has reported a valid
   * value for it.
   */
  public final Integer signalStatus;
  public final Integer spO2;
  public final Integer heartRate;
  public final Integer battPercentage;
  public final Double pulseIndex;
  public final Integer movement;

  /**
   * The constructor takes movement before pulseIndex, which is not the field order, so callers
   * must pass the arguments in this parameter order.
   */
  public ConnectionStateMessage(boolean connected, String error, Integer signalStatus, Integer spO2, Integer heartRate, Integer battPercentage, Integer movement, Double pulseIndex) {
    this.connected = connected;
    this.error = error;
    this.signalStatus = signalStatus;
    this.spO2 = spO2;
    this.heartRate = heartRate;
    this.battPercentage = battPercentage;
    this.pulseIndex = pulseIndex;
    this.movement = movement;
  }

  @Override
  public JsonBuilder serialize() {
    return new JsonBuilder().
      put("type", "state").
      put("connected", connected).
      put("error", error).
      put("signalStatus", signalStatus).
      put("spO2", spO2).
      put("heartRate", heartRate).
      put("battPercentage", battPercentage).
      put("pulseIndex", pulseIndex).
      put("movement", movement);
  }
}
