package app.ui;

/**
 * Final holder class; a static final int constant like this is inlined into callers at compile
 * time.
 */
public final class ResourceIds {
  // Raw Android resource id
  public static final int resourceId = 2131362072;
}
