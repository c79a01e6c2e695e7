package storage;

/** Byte-array key-value store. */
public interface KeyValueStore {

  byte[] get(String key);

  void put(String key, byte[] value);
}
