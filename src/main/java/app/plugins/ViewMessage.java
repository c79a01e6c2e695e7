package app.plugins;

import app.core.Message;
import app.core.MessageBuilder;

/**
 * One motion update, sent as type "view" with the IR signal samples.
 */
public class ViewMessage implements Message {
  public final int droppedSamples;
  public final float[] signalIR;

  public ViewMessage(int droppedSamples, float[] signalIR) {
    this.droppedSamples = droppedSamples;
    this.signalIR = signalIR;
  }

  @Override
  public MessageBuilder serialize() {
    return new MessageBuilder().
      put("type", "view").
      put("droppedSamples", droppedSamples).
      put("signalIR", signalIR);
  }
}
