package ui.viewtypes;

import android.util.SparseArray;

/**
 * A small cache keyed by (styleId * 1000 + viewClassId). Reuses a single mutable entry per key.
 */
public final class ViewTypeCache {

  public final SparseArray<ViewTypeEntry> entries = new SparseArray<>();

  /**
   * Returns the cache entry for (viewClassId, styleId), creating it if absent. A reused entry has
   * its slot counters reset.
   */
  public final ViewTypeEntry getOrCreate(int viewClassId, int styleId) {
    // Example: styleId 3, viewClassId 42 gives key 3042. Keys are distinct only while viewClassId
    // stays within 0..999.
    int key = styleId * 1000 + viewClassId;
    ViewTypeEntry entry = this.entries.get(key);
    if (entry == null) {
      entry = new ViewTypeEntry(viewClassId, styleId);
      this.entries.put(key, entry);
    } else {
      // Reset every slot count for the reused entry.
      for (ViewTypeEntry.Slot s : entry.slots) {
        s.first = 0;
        s.second = 0;
        s.third = 0;
        s.fourth = 0;
        s.count = 0;
      }
    }
    // The same object is returned each time, so earlier holders also see the reset counts.
    return entry;
  }
}
