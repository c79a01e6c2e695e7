/*
 * Overrides the LinearLayoutCompat parent to report the appcompat SearchView class, looked up by
 * name.
 */
package ui.viewtypes;

public final class SearchViewViewType extends LinearLayoutCompatViewType {

    public final Class<?> viewClass18 = lookup.ClassLookup.find("androidx.appcompat.widget.SearchView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass18;
    }
}
