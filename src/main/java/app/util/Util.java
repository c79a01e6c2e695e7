package app.util;

public final class Util {

  private Util() {}

  /** Returns value unchanged, for a value the caller knows is not null. */
  public static <T> T castNonNull(T value) {
    return value;
  }

  /** Milliseconds to microseconds. */
  public static long msToUs(long timeMs) {
    return timeMs * 1000;
  }
}
