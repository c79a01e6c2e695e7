package app.util;

/** Checks that throw when a condition does not hold. */
public final class Assertions {

  private Assertions() {}

  /** Throws IllegalArgumentException when expression is false. */
  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }

  /** Throws IllegalStateException when expression is false. */
  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  /** Returns reference; throws NullPointerException when it is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /** Returns reference; throws IllegalStateException when it is null. */
  public static <T> T checkStateNotNull(T reference) {
    if (reference == null) {
      throw new IllegalStateException();
    }
    return reference;
  }
}
