package util;

/** The bytes of a payload, e.g. of a leaf atom. */
public final class DataBuffer {

  public final byte[] data;

  public DataBuffer(byte[] data) {
    this.data = data;
  }
}
