/*
 * Overrides the NavigationBase parent to report the Material internal NavigationMenuView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class NavigationMenuListViewType extends NavigationBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.internal.NavigationMenuView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
