/*
 * Returns the check box class found by name, or null, in place of the parent's class.
 */
package ui.viewtypes;

public class CheckBoxBaseViewType extends CheckBoxViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatCheckBox");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
