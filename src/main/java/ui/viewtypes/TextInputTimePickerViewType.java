/*
 * Overrides the TimePickerBase parent to report the framework's TextInputTimePickerView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class TextInputTimePickerViewType extends TimePickerBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("android.widget.TextInputTimePickerView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
