/*
 * Reports the appcompat ActionBarContextView class, found by name when each instance is created.
 */
package ui.viewtypes;

public final class ActionBarContextViewType extends viewbase.ViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.ActionBarContextView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
