/*
 * Reports the framework's DayPickerView class, found by name when each instance is constructed.
 */
package ui.viewtypes;

public final class DayPickerViewViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("android.widget.DayPickerView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
