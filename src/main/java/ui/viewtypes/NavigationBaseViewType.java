/*
 * Returns the recycler view class when it can be loaded, otherwise null, from getViewClass.
 */
package ui.viewtypes;

public class NavigationBaseViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.recyclerview.widget.RecyclerView");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
