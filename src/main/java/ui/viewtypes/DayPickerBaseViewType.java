/*
 * Returns the class found by that name, or null when it cannot be loaded.
 */
package ui.viewtypes;

public class DayPickerBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.android.internal.widget.ViewPager");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
