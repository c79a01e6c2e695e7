/*
 * A JSON "view" message holding the dropped sample count and the infrared signal, which
 * SensorListener sends for each onEMG callback.
 */
package app.plugins;

import serialization.JsonSerializable;
import serialization.JsonBuilder;

public class ViewMessage implements JsonSerializable {
  public final int droppedSamples;
  public final float[] signalIR;

  public ViewMessage(int droppedSamples, float[] signalIR) {
    this.droppedSamples = droppedSamples;
    this.signalIR = signalIR;
  }

  @Override
  public JsonBuilder serialize() {
    return new JsonBuilder().
      put("type", "view").
      put("droppedSamples", droppedSamples).
      put("signalIR", signalIR);
  }
}
