/*
 * Holds three integer view id constants as public static finals.
 */
package ui.viewtypes;

public final class ViewIds {
  public static final int firstViewId = 2131362018;
  public static final int secondViewId = 2131362019;
  public static final int thirdViewId = 2131362022;
}
