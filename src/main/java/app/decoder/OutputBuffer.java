package app.decoder;

/** A decoder's output; release hands it back to the decoder for reuse. */
public abstract class OutputBuffer extends Buffer {

  /** Takes back output buffers that are released. */
  public interface Owner<S extends OutputBuffer> {
    void releaseOutputBuffer(S outputBuffer);
  }

  public abstract void release();
}
