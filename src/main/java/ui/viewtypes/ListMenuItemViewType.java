/*
 * Overrides the LinearLayout parent to report the appcompat ListMenuItemView class, looked up by
 * name.
 */
package ui.viewtypes;

public final class ListMenuItemViewType extends LinearLayoutViewType {

    public final Class<?> viewClass12 = lookup.ClassLookup.find("androidx.appcompat.view.menu.ListMenuItemView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass12;
    }
}
