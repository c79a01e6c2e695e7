/*
 * Overrides the ScrimInsetsFrameLayout parent to report the Material NavigationView class, looked
 * up by name per instance.
 */
package ui.viewtypes;

public final class NavigationViewViewType extends ScrimInsetsFrameLayoutViewType {

    public final Class<?> viewClass22 = lookup.ClassLookup.find("com.google.android.material.navigation.NavigationView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass22;
    }
}
