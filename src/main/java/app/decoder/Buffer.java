package app.decoder;

/** Flags shared by decoder input and output buffers; flag 4 marks the end of the stream. */
public abstract class Buffer {

  private int flags;

  public final void addFlag(int flag) {
    flags |= flag;
  }

  public final boolean isEndOfStream() {
    return (flags & 4) == 4;
  }

  /** Clears the flags. */
  public void clear() {
    flags = 0;
  }
}
