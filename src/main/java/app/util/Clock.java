package app.util;

import android.os.SystemClock;

/** The time sources a player reads; DEFAULT is the system's. */
public interface Clock {

  Clock DEFAULT = new Clock() {
    @Override
    public long nanoTime() {
      return System.nanoTime();
    }

    @Override
    public long elapsedRealtime() {
      return SystemClock.elapsedRealtime();
    }
  };

  /** A monotonic time in nanoseconds. */
  long nanoTime();

  /** Milliseconds since boot. */
  long elapsedRealtime();
}
