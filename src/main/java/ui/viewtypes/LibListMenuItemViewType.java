/*
 * Overrides the LinearLayout parent to report the platform's internal ListMenuItemView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class LibListMenuItemViewType extends LinearLayoutViewType {

    public final Class<?> viewClass27 = lookup.ClassLookup.find("com.android.internal.view.menu.ListMenuItemView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass27;
    }
}
