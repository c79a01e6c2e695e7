/*
 * Writes a byte payload into a sensor's memory and streams progress to a WriteReply. The single
 * MemoryWriter instance keeps at most one active WriteWorkflow, and starting a new one cancels the
 * previous one. The workflow registers a DeviceListener for the device. On connect it selects
 * group 1, packs the data into 16-byte chunks in a PacketCodec, and calls eraseAndWrite, turning
 * the per-chunk callbacks into percentages. Every end path goes through fail, with null meaning
 * success. onFinished detaches the listener, clears the active slot and emits a "finished"
 * message.
 */
package app.plugins;

import android.util.Log;

import app.result.Result;

import app.oximeter.DeviceListener;
import app.oximeter.OximeterModule;
import app.oximeter.TransmitModule;

import app.packet.PacketCodec;

import app.task.AsyncTask;
import serialization.JsonSerializable;
import serialization.JsonBuilder;

public class MemoryWriter {
  /**
   * The status is "connecting", "writing" or "finished"; error is set only on a failed finish, and
   * progress runs from 0 to 100.
   */
  public static class ProgressMessage implements JsonSerializable {
    private final String status;
    private final String error;
    private final int progress;

    public ProgressMessage(String status, String error, int progress) {
      this.status = status;
      this.error = error;
      this.progress = progress;
    }

    @Override
    public JsonBuilder serialize() {
      return new JsonBuilder().put("status", status).put("error", error).put("progress", progress);
    }
  }

  /**
   * The workflow field is filled in by WriteWorkflow's constructor, so cancel throws
   * IllegalStateException if it is called before the reply is passed to send.
   */
  public static abstract class WriteReply {
    private WriteWorkflow workflow;

    public void cancel() {
      if (workflow == null) throw new IllegalStateException("Not attached to a workflow");
      workflow.cancel();
    }

    public abstract void onProgress(ProgressMessage message);
  }

  /**
   * Steps are: register for the device, select group 1 on connect, erase and write the chunks,
   * then finish. Callbacks check isFinished so late results after a cancel are ignored.
   */
  private class WriteWorkflow extends AsyncTask<String> {
    private final String deviceId;
    private final byte[] data;
    private final WriteReply reply;

    public WriteWorkflow(String deviceId, byte[] data, WriteReply reply) {
      this.deviceId = deviceId;
      this.data = data;
      this.reply = reply;
      // This back-link lets the caller's reply.cancel reach this workflow.
      reply.workflow = this;
    }

    private void report(String status, String error, int progress) {
      reply.onProgress(new ProgressMessage(status, error, progress));
    }

    @Override
    protected void onExecute() {
      report("connecting", null, 0);
      // Writing starts only from the listener's onConnected callback, not here.
      OximeterModule.register(deviceId, deviceListener);
    }

    private void onTransmitMode(Result result) {
      if (isFinished()) return;
      if (!result.isSuccess) {
        Log.d("SendToMemoryHelper", "Could not start transmit mode: " + result.error);
        fail("sendCommand");
        return;
      }
      sendChunks();
    }

    private void sendChunks() {
      final int chunkSize = 16;
      PacketCodec chunker = new PacketCodec(chunkSize, 32 * 1024, null);
      // Chunk count is the rounded-up quotient, capped by the codec's packet count. For example,
      // 40 bytes gives 1 + 39/16 = 3 chunks, and empty data gives 1 + (-1/16) = 1 chunk of zeros.
      int totalChunks = Math.min(1 + ((data.length - 1) / chunkSize), chunker.packetCount());

      for (int i = 0; i < totalChunks; i++) {
        // Each chunk is zero-padded; with 40 bytes the third chunk copies 8 bytes and leaves the
        // other 8 as zero.
        byte[] chunk = new byte[chunkSize];
        System.arraycopy(data, i * chunkSize, chunk, 0, Math.min(chunkSize, data.length - i * chunkSize));
        chunker.put(i, chunk);
      }

      // The progress denominator is the codec's encoded length, not the chunk count, and it must
      // be set before eraseAndWrite starts calling onProgress.
      this.totalChunks = chunker.encodedLength();
      deviceListener.getDeviceWrapper().infoModule.eraseAndWrite(chunker, writeListener);
    }

    private void startWrite() {
      report("writing", null, 0);
      deviceListener.getDeviceWrapper().infoModule.selectGroup(1, (result) -> {
        onTransmitMode(result);
      });
    }

    private final DeviceListener deviceListener = new DeviceListener() {
      @Override
      public void onConnected() {
        if (isFinished()) return;
        startWrite();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        // Only a failing result ends the workflow, with the code "sensorDisconnected".
        if (!result.isSuccess) fail("sensorDisconnected");
      }
    };

    private int sentChunks;
    private int lastProgress, totalChunks;

    private final TransmitModule.WriteCallback writeListener = new TransmitModule.WriteCallback() {
      @Override
      public void onProgress() {
        if (isFinished()) return;
        sentChunks++;
        // Integer percentage, reported only when it rises. For example, with totalChunks 200 the
        // third callback gives 3*100/200 = 1 and is sent, and the fourth gives 2.
        int newProgress = sentChunks * 100 / totalChunks;
        if (newProgress > lastProgress) {
          report("writing", null, newProgress);
          lastProgress = newProgress;
        }
      }

      @Override
      public void onComplete(Result<Void> result) {
        if (isFinished()) return;
        if (!result.isSuccess) {
          Log.d("SendToMemoryHelper", "Could not write to FLASH: " + result.error);
          fail("sendCommand");
          return;
        }
        // fail(null) is the success path, so the finished message carries a null error.
        fail(null);
      }
    };

    public void cancel() {
      fail("cancelled");
    }

    @Override
    protected void onFinished(String error) {
      deviceListener.detach();
      // Clears the slot that startWorkflow checks before it cancels a previous workflow.
      activeWorkflow = null;
      // The finished message always carries progress 0, whatever percentage was reached.
      report("finished", error, 0);
    }
  }

  private WriteWorkflow activeWorkflow;

  /**
   * The holder class creates the singleton the first time getInstance touches it.
   */
  private static class InstanceHolder {
    private static final MemoryWriter INSTANCE = new MemoryWriter();
  }

  private void startWorkflow(String deviceId, byte[] data, WriteReply reply) {
    // The replaced workflow ends with "cancelled", and its subscriber receives that finished
    // message.
    if (activeWorkflow != null) activeWorkflow.cancel();
    activeWorkflow = new WriteWorkflow(deviceId, data, reply);
    activeWorkflow.execute();
  }

  private MemoryWriter() {
  }

  public static MemoryWriter getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static void send(String deviceId, byte[] data, WriteReply reply) {
    getInstance().startWorkflow(deviceId, data, reply);
  }
}
