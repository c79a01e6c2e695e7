/*
 * Reports the appcompat ActionBarOverlayLayout class, found by name when each instance is built.
 */
package ui.viewtypes;

public final class ActionBarOverlayLayoutViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.ActionBarOverlayLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
