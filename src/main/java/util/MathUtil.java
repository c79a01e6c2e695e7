package util;

public final class MathUtil {

  private MathUtil() {}

  /**
   * True for the PCM encodings: 8-bit (3), 16-bit (2), float (4), and 24-bit (0x20000000) and
   * 32-bit (0x30000000) integer.
   */
  public static boolean isPcmEncoding(int encoding) {
    return encoding == 2
        || encoding == 3
        || encoding == 4
        || encoding == 0x20000000
        || encoding == 0x30000000;
  }

  /** Divides and rounds up, for non-negative numerator and positive denominator: 5 / 2 gives 3. */
  public static int ceilDivide(int numerator, int denominator) {
    return (numerator + denominator - 1) / denominator;
  }
}
