/*
 * Overrides the DayPickerBase parent to report the framework's DayPickerViewPager class, looked up
 * by name.
 */
package ui.viewtypes;

public final class DayPickerViewPagerViewType extends DayPickerBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("android.widget.DayPickerViewPager");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
