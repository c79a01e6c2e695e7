/*
 * Overrides the DrawerLayoutBase parent to report the androidx FixedDrawerLayout class, looked up
 * by name.
 */
package ui.viewtypes;

public final class FixedDrawerLayoutViewType extends DrawerLayoutBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.drawerlayout.widget.FixedDrawerLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
