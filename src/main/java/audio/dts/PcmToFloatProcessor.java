package audio.dts;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import util.MathUtil;

/**
 * Converts 24-bit or 32-bit integer PCM to 32-bit float PCM.
 */
final class PcmToFloatProcessor extends BaseProcessor {
  private static final int CANONICAL_NAN_BITS = Float.floatToIntBits(Float.NaN);

  @Override
  public AudioProcessor.Format configure(AudioProcessor.Format inputFormat)
         throws AudioProcessor.FormatException {
    // Rejects non-PCM input and the 8-bit and 16-bit PCM that queueInput can't convert. Float
    // input passes through unchanged; 24-bit and 32-bit PCM map to encoding 4 with the same rate
    // and channel count.
    int encoding = inputFormat.encoding;
    if (!MathUtil.isPcmEncoding(encoding) || encoding == 2 || encoding == 3) {
      throw new AudioProcessor.FormatException(inputFormat);
    }

    // Encoding 4 is float PCM.
    return encoding == 4
        ? AudioProcessor.Format.UNCHANGED
        : new AudioProcessor.Format(inputFormat.sampleRate, inputFormat.channelCount, 4);
  }

  // Scales a signed 32-bit sample by 2^-31 and writes it as float bits.
  private static void putFloat(int resultAsInt, ByteBuffer buffer) {
    // Multiplied in double, then narrowed, e.g. 0x40000000 gives 0.5f.
    float resultAsFloat = (float) (resultAsInt * 4.656612875245797e-10);
    resultAsInt = Float.floatToIntBits(resultAsFloat);
    buffer.putInt(resultAsInt != CANONICAL_NAN_BITS ? resultAsInt : Float.floatToIntBits(0f));
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int position = inputBuffer.position();
    int limit = inputBuffer.limit();
    int size = limit - position;

    ByteBuffer buffer;

    switch (inputAudioFormat.encoding) {
      case 0x20000000: // 24-bit PCM
        int resultAs24BitInt;
        // Every 3 input bytes become a 4-byte float, e.g. 300 bytes yield 400.
        buffer = replaceOutputBuffer((size / 3) * 4);
        //To float from 24
        for (int i = position; i < limit; i += 3) {
          // Places the little-endian 24-bit sample in the top 24 bits, so the top byte carries the
          // sign and the same 2^-31 scale applies. Bytes 00 00 40 give 0.5f.
          resultAs24BitInt = ((inputBuffer.get(i) & 0xFF) << 8) | ((inputBuffer.get(i + 1) & 0xFF) << 16) | ((inputBuffer.get(i + 2) & 0xFF) << 24);
          putFloat(resultAs24BitInt, buffer);
        }
        break;
      case 0x30000000: // 32-bit PCM
        // 4-byte ints map to 4-byte floats, so output size equals input size.
        buffer = replaceOutputBuffer(size);
        for (int i = position; i < limit; i += 4) {
          // Assembles a little-endian signed 32-bit sample.
          int resultAs32BitInt = (inputBuffer.get(i) & 0xff)
                               | ((inputBuffer.get(i + 1) & 0xff) << 8)
                               | ((inputBuffer.get(i + 2) & 0xff) << 16)
                               | ((inputBuffer.get(i + 3) & 0xff) << 24);
          putFloat(resultAs32BitInt, buffer);
        }
        break;
      default:
        throw new IllegalStateException();
    }

    ((Buffer) inputBuffer).position(inputBuffer.limit());
    ((Buffer) buffer).flip();
  }
}
