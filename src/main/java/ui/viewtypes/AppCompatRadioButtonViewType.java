/*
 * Open RadioButtonBase subtype that reports the appcompat AppCompatRadioButton class, resolved by
 * name at construction.
 */
package ui.viewtypes;

public class AppCompatRadioButtonViewType extends RadioButtonBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatRadioButton");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
