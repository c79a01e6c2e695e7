package audio.dts;

import java.nio.ByteBuffer;
import java.util.Arrays;

import media.Format;
import util.BitBuffer;
import drm.DrmInitData;

/** Utility methods for parsing DTS frame headers, and constructing DTS {@link Format}s. */
public final class DtsUtil {

  private static final int[] CHANNEL_COUNTS = {1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 6, 6, 6, 7, 8, 8};
  private static final int[] SAMPLE_RATES = {-1, 8000, 16000, 32000, -1, -1, 11025, 22050, 44100, -1,
      -1, 12000, 24000, 48000, -1, -1};
  private static final int[] FRAME_SIZES = {64, 112, 128, 192, 224, 256, 384, 448, 512, 640, 768,
      896, 1024, 1152, 1280, 1536, 1920, 2048, 2304, 2560, 2688, 2816, 2823, 2944, 3072, 3840, 4096,
      6144, 7680};

  /**
   * Returns number of audio samples represented by the given DTS audio data
   */
  public static int getSampleCount(byte[] data) {
    int nblks;
    // The first byte selects the layout. 0x7F (default) is big-endian 16-bit, 0xFE little-endian
    // 16-bit, 0x1F big-endian 14-bit, and 0xFF little-endian 14-bit.
    switch (data[0]) {
      case (byte) 0x1F:
        nblks = ((data[5] & 0x07) << 4) | ((data[6] & 0x3C) >> 2);
        break;
      case (byte) 0xFF:
        nblks = ((data[4] & 0x07) << 4) | ((data[7] & 0x3C) >> 2);
        break;
      case (byte) 0xFE:
        nblks = ((data[4] & 0xFC) >> 2) | ((data[5] & 0x01) << 6);
        break;
      default:
        nblks = ((data[4] & 0x01) << 6) | ((data[5] & 0xFC) >> 2);
        break;
    }
    // The field holds the block count minus one, in blocks of 32 samples, e.g. 15 gives 512.
    return (nblks + 1) * 32;
  }

  /**
   * Returns a {@link BitBuffer} over the given data, normalised to big-endian 16-bit words.
   *
   * @param data The data to read.
   * @return A {@link BitBuffer} for the type of data being read.
   */
  private static BitBuffer createBitReader(byte[] data) {
    // Big-endian 16-bit data is read in place without a copy.
    if (data[0] == (byte) 0x7F) {
      return new BitBuffer(data);
    }

    // Copied so the swap and repack below never change the caller's array.
    data = Arrays.copyOf(data, data.length);
    if (isLittleEndian(data)) {
      // Swaps byte pairs into big-endian order; an odd trailing byte is left in place.
      for (int i = 0; i < data.length - 1; i += 2) {
        byte temp = data[i];
        data[i] = data[i + 1];
        data[i + 1] = temp;
      }
    }

    BitBuffer bitBuffer = new BitBuffer(data);
    // Checked after the swap, so 0xFF input reaches this branch as 0x1F.
    if (data[0] == (byte) 0x1F) {
      // Repack 14-bit words into a contiguous bit stream, dropping the top 2 bits of each 16-bit word.
      BitBuffer sourceBuffer = new BitBuffer(data);
      // Writes 14 bits for every 16 read, so the write position stays behind the read position and
      // never overwrites unread bits.
      while (sourceBuffer.bitsLeft() >= 16) {
        sourceBuffer.skipBits(2);
        bitBuffer.writeBits(sourceBuffer.readBits(14), 14);
      }
    }
    // Rewinds to the start of the normalised array so reading begins at the header.
    bitBuffer.reset(data);
    return bitBuffer;
  }

  private static boolean isLittleEndian(byte[] data) {
    return data[0] == (byte) 0xFF || data[0] == (byte) 0xFE;
  }

  /** Tests whether the provided value is one of the recognised DTS synchronization words. */
  public static boolean isDtsSyncWord(int word) {
    // The same marker in four byte layouts: big-endian, byte-swapped, and their 14-bit packed
    // forms.
    return word == 0x7FFE8001
        || word == 0xFE7F0180
        || word == 0x1FFFE800
        || word == 0xFF1F00E8;
  }

  /** Returns the amount of bytes to read from given DTS Frame Header */
  public static int getFrameSizeFromBuffer(ByteBuffer buffer) {
    // Absolute gets leave the buffer position unchanged.
    int position = buffer.position();
    int firstByte = buffer.get(position);
    int frameSize;
    boolean uses14BitPerWord = false;
    switch (firstByte) {
      case (byte) 0x1F:
        frameSize = ((buffer.get(position + 6) & 0x03) << 12)
            | ((buffer.get(position + 7) & 0xFF) << 4)
            | ((buffer.get(position + 8) & 0x3C) >> 2);
        uses14BitPerWord = true;
        break;
      case (byte) 0xFF:
        frameSize = ((buffer.get(position + 7) & 0x03) << 12)
            | ((buffer.get(position + 6) & 0xFF) << 4)
            | ((buffer.get(position + 9) & 0x3C) >> 2);
        uses14BitPerWord = true;
        break;
      case (byte) 0xFE:
        frameSize = ((buffer.get(position + 4) & 0x03) << 12)
            | ((buffer.get(position + 7) & 0xFF) << 4)
            | ((buffer.get(position + 6) & 0xF0) >> 4);
        break;
      default:
        frameSize = ((buffer.get(position + 5) & 0x03) << 12)
            | ((buffer.get(position + 6) & 0xFF) << 4)
            | ((buffer.get(position + 7) & 0xF0) >> 4);
        break;
    }
    // The field holds the size in bytes minus one; the 14-bit layouts scale by 16/14 with
    // truncation, e.g. field 2012 gives 2013 bytes, or 2300 in a 14-bit layout.
    frameSize++;
    return uses14BitPerWord ? frameSize * 16 / 14 : frameSize;
  }

  /** Returns the frame size for the given DTS Frame Header. */
  public static int getFrameSize(byte[] data) {
    int frameSize;
    boolean uses14BitPerWord = false;
    switch (data[0]) {
      case (byte) 0x1F:
        frameSize = ((data[6] & 0x03) << 12) | ((data[7] & 0xFF) << 4) | ((data[8] & 0x3C) >> 2);
        uses14BitPerWord = true;
        break;
      case (byte) 0xFF:
        frameSize = ((data[7] & 0x03) << 12) | ((data[6] & 0xFF) << 4) | ((data[9] & 0x3C) >> 2);
        uses14BitPerWord = true;
        break;
      case (byte) 0xFE:
        frameSize = ((data[4] & 0x03) << 12) | ((data[7] & 0xFF) << 4) | ((data[6] & 0xF0) >> 4);
        break;
      default:
        frameSize = ((data[5] & 0x03) << 12) | ((data[6] & 0xFF) << 4) | ((data[7] & 0xF0) >> 4);
    }
    // Same layouts and formula as getFrameSizeFromBuffer. Field 0 gives 1.
    frameSize++;
    return uses14BitPerWord ? frameSize * 16 / 14 : frameSize;
  }

  /**
   * Returns the DTS {@link Format} parsed from the given frame.
   *
   * @param data Array containing the data that must be used to populate the new {@link Format}.
   * @param trackId The track identifier to set on the format.
   * @param language The language to set on the format.
   * @param drmInitData {@link DrmInitData} to be included in the format.
   */
  public static Format createAudioFormat(
      byte[] data, String trackId, String language, DrmInitData drmInitData) {
    BitBuffer bitBuffer = createBitReader(data);
    // Skips to the 6-bit field read next.
    bitBuffer.skipBits(60);
    int channelCount = CHANNEL_COUNTS[bitBuffer.readBits(6)];
    int sampleRate = SAMPLE_RATES[bitBuffer.readBits(4)];
    int rate = bitBuffer.readBits(5);
    // An index past FRAME_SIZES gives -1. Otherwise e.g. index 0 gives 64 * 1000 / 2 = 32000.
    int bitrate =
        rate >= FRAME_SIZES.length ? -1 : (FRAME_SIZES[rate] * 1000) / 2;
    bitBuffer.skipBits(10);
    // A nonzero 2-bit field adds one channel.
    channelCount += bitBuffer.readBits(2) > 0 ? 1 : 0;
    return new Format.Builder()
        .setId(trackId)
        .setSampleMimeType("audio/vnd.dts")
        .setBitrate(bitrate)
        .setChannelCount(channelCount)
        .setSampleRate(sampleRate)
        .setDrmInitData(drmInitData)
        .setLanguage(language)
        .build();
  }
}
