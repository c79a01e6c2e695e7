/*
 * Checks four things: the view class each view type names, whether given as a class, looked up by
 * name, or absent; how ViewTypeCache reuses entries keyed by two ints and clears their slots;
 * PaintLogger's builder output and log line; and IndexUtil's conversion to zero-based indexes.
 */
package ui.viewtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Paint;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewTypesTest {

    @Test
    public void viewTypesNameTheirViewClassByClassOrByName() {
        assertSame(FrameLayout.class, new FrameLayoutViewType().getViewClass());
        assertSame(DatePicker.class, new DatePickerViewType().getViewClass());
        // DecorView is expected to be resolved by its class name.
        assertEquals("com.android.internal.policy.DecorView", new DecorViewViewType().getViewClass().getName());
        assertNull(new ToolbarViewType().getViewClass());
    }

    @Test
    public void cacheHandsOutOneEntryPerKeyAndResetsItsSlots() {
        ViewTypeCache cache = new ViewTypeCache();
        ViewTypeEntry entry = cache.getOrCreate(42, 3);
        entry.slots[0].first = 2;
        entry.slots[1].count = 5;
        // Asking again with the same pair returns the same entry, with the values written to its
        // slots cleared to 0.
        assertSame(entry, cache.getOrCreate(42, 3));
        assertEquals(0, entry.slots[0].first);
        assertEquals(0, entry.slots[1].count);
        assertNotSame(entry, cache.getOrCreate(43, 3));
        // Changing either int gives a new entry, so after these calls the cache holds three
        // entries.
        assertNotSame(entry, cache.getOrCreate(42, 4));
        assertEquals(3, cache.entries.size());
    }

    @Test
    public void paintLoggerLogsThePaintAfterWhatTheBuilderHolds() {
        Paint paint = new Paint();
        paint.setColor(0xff0000ff);
        StringBuilder out = new StringBuilder("row 1: ");
        // The paint description and the ';' separator are appended to the builder, and the whole
        // builder text is logged under tag "paints".
        PaintLogger.appendAndLog(paint, out, ';', "paints");
        String line = ShadowLog.getLogsForTag("paints").get(0).msg;
        assertEquals("row 1: " + PaintDescriber.describe(paint) + ";", line);
        assertEquals(line, out.toString());
    }

    @Test
    public void toZeroBasedCountsFromZeroAndRefusesZero() {
        assertEquals(4, IndexUtil.toZeroBased(5));
        // Zero is expected to throw NullPointerException rather than return -1.
        assertThrows(NullPointerException.class, () -> IndexUtil.toZeroBased(0));
    }
}
