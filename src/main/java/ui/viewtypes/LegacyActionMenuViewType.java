/*
 * Overrides the LinearLayout parent to report the framework ActionMenuView class, looked up by
 * name.
 */
package ui.viewtypes;

public final class LegacyActionMenuViewType extends LinearLayoutViewType {

    public final Class<?> viewClass39 = lookup.ClassLookup.find("android.widget.ActionMenuView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass39;
    }
}
