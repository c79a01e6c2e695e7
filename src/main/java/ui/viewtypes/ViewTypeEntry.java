package ui.viewtypes;

/**
 * The cache entry for one (view class id, style id): a fixed set of slots, each with four counts
 * and a total.
 */
public final class ViewTypeEntry {
  public static final int SLOT_COUNT = 4;

  public final int viewClassId;
  public final int styleId;
  public final Slot[] slots = new Slot[SLOT_COUNT];

  public ViewTypeEntry(int viewClassId, int styleId) {
    this.viewClassId = viewClassId;
    this.styleId = styleId;
    for (int i = 0; i < SLOT_COUNT; i++) {
      slots[i] = new Slot();
    }
  }

  public static final class Slot {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int count;
  }
}
