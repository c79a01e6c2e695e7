/*
 * Returns the drawer layout class when it can be loaded, otherwise null, from getViewClass.
 */
package ui.viewtypes;

public class DrawerLayoutBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.drawerlayout.widget.DrawerLayout");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
