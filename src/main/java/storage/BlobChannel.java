package storage;

/** A single persisted blob. */
public interface BlobChannel {

  byte[] read();

  void write(byte[] value);
}
