/*
 * Overrides the CheckBoxBase parent to report the Material MaterialCheckBox class, looked up by
 * name.
 */
package ui.viewtypes;

public final class MaterialCheckBoxViewType extends CheckBoxBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.checkbox.MaterialCheckBox");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
