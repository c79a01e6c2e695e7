/*
 * Overrides the LinearLayoutCompat parent to report the appcompat ActionMenuView class, looked up
 * by name.
 */
package ui.viewtypes;

public final class ActionMenuViewViewType extends LinearLayoutCompatViewType {

    public final Class<?> viewClass14 = lookup.ClassLookup.find("androidx.appcompat.widget.ActionMenuView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass14;
    }
}
