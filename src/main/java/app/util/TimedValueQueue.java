package app.util;

import java.util.ArrayDeque;

/** Values each queued at a time, in increasing time order. */
public final class TimedValueQueue<V> {

  private static final class Entry<V> {
    final long timestamp;
    final V value;

    Entry(long timestamp, V value) {
      this.timestamp = timestamp;
      this.value = value;
    }
  }

  private final ArrayDeque<Entry<V>> entries = new ArrayDeque<>();

  /**
   * Queues value at timestamp. A timestamp not after the newest queued one starts the queue over,
   * so the times stay increasing.
   */
  public void add(long timestamp, V value) {
    if (!entries.isEmpty() && timestamp <= entries.peekLast().timestamp) {
      entries.clear();
    }
    entries.addLast(new Entry<>(timestamp, value));
  }

  /**
   * Returns the value with the greatest time at or before timestamp and removes it with all older
   * ones; null when there is none.
   */
  public V pollFloor(long timestamp) {
    V value = null;
    while (!entries.isEmpty() && entries.peekFirst().timestamp <= timestamp) {
      value = entries.pollFirst().value;
    }
    return value;
  }

  /** Removes and returns the oldest value, or null when empty. */
  public V pollFirst() {
    Entry<V> entry = entries.pollFirst();
    return entry == null ? null : entry.value;
  }

  public int size() {
    return entries.size();
  }

  public void clear() {
    entries.clear();
  }
}
