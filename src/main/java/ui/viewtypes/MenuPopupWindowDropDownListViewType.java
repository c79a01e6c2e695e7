/*
 * Overrides the DropDownListView parent to report the framework MenuPopupWindow's nested
 * MenuDropDownListView class, by name.
 */
package ui.viewtypes;

public final class MenuPopupWindowDropDownListViewType extends DropDownListViewType {

    public final Class<?> viewClass25 = lookup.ClassLookup.find("android.widget.MenuPopupWindow$MenuDropDownListView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass25;
    }
}
