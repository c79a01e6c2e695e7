/*
 * Open ButtonBase subtype that reports the appcompat AppCompatButton class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class AppCompatButtonViewType extends ButtonBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatButton");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
