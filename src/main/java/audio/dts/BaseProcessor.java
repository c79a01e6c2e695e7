package audio.dts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps the input format and the output buffer of an {@link AudioProcessor}. The output is in
 * native byte order.
 */
abstract class BaseProcessor implements AudioProcessor {

  private static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

  /** The format queueInput reads, set by setInputFormat. */
  protected AudioProcessor.Format inputAudioFormat;

  private ByteBuffer buffer = EMPTY;
  private ByteBuffer outputBuffer = EMPTY;

  /**
   * Configures the processor for inputFormat and keeps it as the format of the input queued
   * from now on. Returns the output format, as configure does.
   */
  public final AudioProcessor.Format setInputFormat(AudioProcessor.Format inputFormat)
      throws AudioProcessor.FormatException {
    AudioProcessor.Format outputFormat = configure(inputFormat);
    inputAudioFormat = inputFormat;
    return outputFormat;
  }

  /** Hands out the output of the last queueInput; a second call returns an empty buffer. */
  @Override
  public ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY;
    return output;
  }

  /** Returns a cleared buffer of at least size bytes, which is the next output. */
  protected final ByteBuffer replaceOutputBuffer(int size) {
    if (buffer.capacity() < size) {
      buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    } else {
      buffer.clear();
    }
    outputBuffer = buffer;
    return buffer;
  }
}
