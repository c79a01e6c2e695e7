package audio.dts;

import java.nio.ByteBuffer;

/**
 * Converts audio from one format to another. configure tells the output format for an input
 * format, queueInput takes input, getOutput hands out the converted data.
 */
interface AudioProcessor {

  Format configure(Format inputFormat) throws FormatException;

  void queueInput(ByteBuffer inputBuffer);

  ByteBuffer getOutput();

  /** Sample rate, channel count and encoding of a stream. */
  final class Format {

    /** Returned by configure when the output is the input, unconverted. */
    public static final Format UNCHANGED = new Format(-1, -1, -1);

    public final int sampleRate;
    public final int channelCount;
    public final int encoding;

    public Format(int sampleRate, int channelCount, int encoding) {
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
      this.encoding = encoding;
    }
  }

  /** Thrown by configure for an input format the processor can't handle. */
  final class FormatException extends Exception {

    public FormatException(Format format) {
      super("Unhandled format: sampleRate=" + format.sampleRate + ", channelCount="
          + format.channelCount + ", encoding=" + format.encoding);
    }
  }
}
