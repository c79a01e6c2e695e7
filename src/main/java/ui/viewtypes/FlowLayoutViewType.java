/*
 * Open view type reporting the Material internal FlowLayout class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class FlowLayoutViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.internal.FlowLayout");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
