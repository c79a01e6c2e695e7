package util;

/** Reads and writes bit fields over a byte array, most significant bit first. */
public final class BitBuffer {

  private byte[] data;
  private int bitPosition;

  public BitBuffer(byte[] data) {
    reset(data);
  }

  /** Starts over at the first bit of data. */
  public void reset(byte[] data) {
    this.data = data;
    bitPosition = 0;
  }

  public int bitsLeft() {
    return data.length * 8 - bitPosition;
  }

  public void skipBits(int numBits) {
    bitPosition += numBits;
  }

  /** Reads numBits (up to 32) as an unsigned value, e.g. bits 1 0 1 give 5. */
  public int readBits(int numBits) {
    int value = 0;
    for (int i = 0; i < numBits; i++) {
      int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
      value = (value << 1) | bit;
      bitPosition++;
    }
    return value;
  }

  /** Overwrites the next numBits with the low numBits of value. */
  public void writeBits(int value, int numBits) {
    for (int i = numBits - 1; i >= 0; i--) {
      int mask = 0x80 >> (bitPosition & 7);
      if (((value >> i) & 1) != 0) {
        data[bitPosition >> 3] |= (byte) mask;
      } else {
        data[bitPosition >> 3] &= (byte) ~mask;
      }
      bitPosition++;
    }
  }
}
