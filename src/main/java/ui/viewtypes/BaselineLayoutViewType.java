/*
 * Reports the Material components internal BaselineLayout class, found by name when each instance
 * is built.
 */
package ui.viewtypes;

public final class BaselineLayoutViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.internal.BaselineLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
