/*
 * Overrides the ListView parent to report AlertController's nested RecycleListView class, looked
 * up by name.
 */
package ui.viewtypes;

public final class AlertControllerRecycleListViewType extends ListViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.app.AlertController$RecycleListView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
