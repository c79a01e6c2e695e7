/*
 * Overrides the viewbase calendar type to report the framework's SimpleMonthView class, looked up
 * by name.
 */
package ui.viewtypes;

public final class SimpleMonthViewViewType extends viewbase.CalendarViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("android.widget.SimpleMonthView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
