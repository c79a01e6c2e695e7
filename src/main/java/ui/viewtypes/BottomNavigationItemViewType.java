/*
 * Overrides the FrameLayout parent to report the Material BottomNavigationItemView class, looked
 * up by name per instance.
 */
package ui.viewtypes;

public final class BottomNavigationItemViewType extends FrameLayoutViewType {

    public final Class<?> viewClass3 = lookup.ClassLookup.find("com.google.android.material.bottomnavigation.BottomNavigationItemView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass3;
    }
}
