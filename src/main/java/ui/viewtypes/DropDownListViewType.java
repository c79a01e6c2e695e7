/*
 * Open ListView subtype reporting the appcompat DropDownListView class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class DropDownListViewType extends ListViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.DropDownListView");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
