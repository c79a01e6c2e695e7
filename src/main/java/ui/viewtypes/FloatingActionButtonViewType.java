/*
 * Overrides the VisibilityAware parent to report the Material FloatingActionButton class, looked
 * up by name per instance.
 */
package ui.viewtypes;

public final class FloatingActionButtonViewType extends VisibilityAwareViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.floatingactionbutton.FloatingActionButton");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
