/*
 * Open view type reporting the appcompat LinearLayoutCompat class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class LinearLayoutCompatViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.LinearLayoutCompat");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
