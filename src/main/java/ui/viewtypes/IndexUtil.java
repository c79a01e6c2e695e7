package ui.viewtypes;

public final class IndexUtil {
  /**
   * Example: 1 gives 0 and 5 gives 4; negatives are not checked, so -1 gives -2.
   */
  public static final int toZeroBased(int listIndex) {
    // 0 has no zero-based counterpart and fails with a NullPointerException.
    if (listIndex == 0) {
      throw null;
    }
    return listIndex - 1;
  }
}
