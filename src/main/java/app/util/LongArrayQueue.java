package app.util;

import java.util.NoSuchElementException;

/** A first-in first-out queue of longs that grows as needed. */
public final class LongArrayQueue {

  private long[] data = new long[16];
  private int head;
  private int size;

  public void add(long value) {
    if (size == data.length) {
      long[] grown = new long[data.length * 2];
      for (int i = 0; i < size; i++) {
        grown[i] = data[(head + i) % data.length];
      }
      data = grown;
      head = 0;
    }
    data[(head + size) % data.length] = value;
    size++;
  }

  /** Removes and returns the oldest value; throws NoSuchElementException when empty. */
  public long remove() {
    long value = element();
    head = (head + 1) % data.length;
    size--;
    return value;
  }

  /** Returns the oldest value; throws NoSuchElementException when empty. */
  public long element() {
    if (size == 0) {
      throw new NoSuchElementException();
    }
    return data[head];
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    head = 0;
    size = 0;
  }
}
