/*
 * Pools ten input buffers and two output buffers for a subtitle decoder. Callers take one input
 * with dequeueInput, fill it and hand it back with queueInput; inputs earlier than the minimum
 * time are recycled at once, and the rest wait in a priority queue. dequeueOutput drains that
 * queue in order, up to the stream offset. It passes each input to the subclass's decodeInput and
 * wraps the result of createSubtitle in a free output buffer, whose release puts it back in the
 * pool.
 */
package app.subtitle.decoder;

import static app.util.Assertions.checkArgument;
import static app.util.Assertions.checkState;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import app.decoder.OutputBuffer;
import app.subtitle.Subtitle;
import app.subtitle.SubtitleDecoder;
import app.subtitle.SubtitleInputBuffer;
import app.subtitle.SubtitleOutputBuffer;
import app.util.Util;

/**
 * A {@link SubtitleDecoder} which handles the queueing and dequeuing of input, output, and
 * available buffers.
 */
abstract class BufferingDecoder implements SubtitleDecoder {

  /**
   * Sentinel for an unset minimum time; it equals Long.MIN_VALUE + 1.
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  private final ArrayDeque<DecoderInputBuffer> availableInputs;
  private final ArrayDeque<SubtitleOutputBuffer> availableOutputs;
  private final PriorityQueue<DecoderInputBuffer> queuedInputs;

  private long lastQueuedTimeUs;
  private long inputCount;
  private long minimumTimeUs;
  private DecoderInputBuffer pendingInput;

  public BufferingDecoder() {
    availableInputs = new ArrayDeque<>();
    for (int i = 0; i < 10; i++) {
      availableInputs.add(new DecoderInputBuffer());
    }
    availableOutputs = new ArrayDeque<>();
    for (int i = 0; i < 2; i++) {
      availableOutputs.add(new DecoderOutputBuffer(this::recycleOutput));
    }
    queuedInputs = new PriorityQueue<>();
    minimumTimeUs = TIME_UNSET;
  }

  @Override
  public void setStreamOffset(long streamOffsetUs) {
    lastQueuedTimeUs = streamOffsetUs;
  }

  @Override
  public final void setMinimumTimeUs(long timeUs) {
    minimumTimeUs = timeUs;
  }

  @Override
  public void flush() {
    // Resets the counters and returns queued and pending inputs to the pool. Outputs already
    // handed out come back only through their own release.
    inputCount = 0;
    lastQueuedTimeUs = 0;
    while (!queuedInputs.isEmpty()) {
      recycleInput(Util.castNonNull(queuedInputs.poll()));
    }
    if (pendingInput != null) {
      recycleInput(pendingInput);
      pendingInput = null;
    }
  }

  @Override
  public void release() {
  }

  @Override
  public SubtitleInputBuffer dequeueInput() {
    // Only one input may be out at a time; asking again before queueInput fails the state check.
    checkState(pendingInput == null);
    if (availableInputs.isEmpty()) {
      return null;
    }
    return pendingInput = availableInputs.pollFirst();
  }

  @Override
  public void queueInput(SubtitleInputBuffer buffer) {
    checkArgument(buffer == pendingInput);
    DecoderInputBuffer inputBuffer = (DecoderInputBuffer) buffer;
    // For example, with a minimum of 2000 a buffer at 1500 is recycled without decoding, while one
    // at 2500 is queued.
    if (minimumTimeUs != TIME_UNSET && inputBuffer.timeUs < minimumTimeUs) {
      recycleInput(inputBuffer);
    } else {
      // The running count breaks ties between inputs with equal times, so they keep the order they
      // were queued in.
      inputBuffer.queueOrder = inputCount++;
      queuedInputs.add(inputBuffer);
    }
    pendingInput = null;
  }

  @Override
  public SubtitleOutputBuffer dequeueOutput() {
    // Returns null without touching the inputs when both outputs are out, so no input is decoded
    // without an output to hold it.
    if (availableOutputs.isEmpty()) {
      return null;
    }
    while (!queuedInputs.isEmpty()) {
      // Stops at the first input later than the stream offset. For example, with an offset of 5000
      // and inputs at 3000 and 7000, only 3000 is handled now, and 7000 waits until
      // setStreamOffset reaches 7000.
      if (Util.castNonNull(queuedInputs.peek()).timeUs > lastQueuedTimeUs) {
        break;
      }
      DecoderInputBuffer input = Util.castNonNull(queuedInputs.poll());
      SubtitleOutputBuffer output;
      if (input.isEndOfStream()) {
        output = Util.castNonNull(availableOutputs.pollFirst());
        output.addFlag(4);
      } else {
        decodeInput(input);
        // When the subclass cannot produce a subtitle from this input, the input is recycled and
        // the loop moves on to the next one without using an output.
        if (canDecode()) {
            Subtitle subtitle = createSubtitle();
            output = Util.castNonNull(availableOutputs.pollFirst());
            output.setContent(input.timeUs, subtitle, Long.MAX_VALUE);
        } else {
          recycleInput(input);
          continue;
        }
      }
      // The input goes back to the pool before the output is returned, whichever branch filled it.
      recycleInput(input);
      return output;
    }
    return null;
  }

  private void recycleInput(DecoderInputBuffer input) {
    input.clear();
    availableInputs.add(input);
  }

  protected void recycleOutput(SubtitleOutputBuffer output) {
    output.clear();
    availableOutputs.add(output);
  }

  /**
   * Lets a subclass take a free output directly; it returns null when none is free.
   */
  protected final SubtitleOutputBuffer takeAvailableOutput() {
    return availableOutputs.pollFirst();
  }

  protected final long getStreamOffset() {
    return lastQueuedTimeUs;
  }

  protected abstract boolean canDecode();

  protected abstract void decodeInput(SubtitleInputBuffer input);

  protected abstract Subtitle createSubtitle();

  private static final class DecoderInputBuffer extends SubtitleInputBuffer implements Comparable<DecoderInputBuffer> {
    private long queueOrder;
    @Override
    public int compareTo(DecoderInputBuffer other) {
      // End-of-stream buffers sort after all others. The rest go by timeUs, then by queue order;
      // for example, two buffers at time 100 with orders 0 and 1 come out with 0 first.
      if (isEndOfStream() != other.isEndOfStream()) {
        return isEndOfStream() ? 1 : -1;
      }
      long timeUsDifference = timeUs - other.timeUs;
      if (timeUsDifference == 0) {
        timeUsDifference = queueOrder - other.queueOrder;
        if (timeUsDifference == 0) {
          return 0;
        }
      }
      return timeUsDifference > 0 ? 1 : -1;
    }
  }

  private static final class DecoderOutputBuffer extends SubtitleOutputBuffer {
    private OutputBuffer.Owner<DecoderOutputBuffer> releaseCallback;
    public DecoderOutputBuffer(OutputBuffer.Owner<DecoderOutputBuffer> releaseCallback) {
      this.releaseCallback = releaseCallback;
    }

    /**
     * Routes release to recycleOutput, which clears the buffer and puts it back in the pool.
     */
    @Override
    public final void release() {
      releaseCallback.releaseOutputBuffer(this);
    }
  }
}
