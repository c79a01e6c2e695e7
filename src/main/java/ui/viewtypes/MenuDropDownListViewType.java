/*
 * Overrides the DropDownListView parent to report appcompat MenuPopupWindow's nested
 * MenuDropDownListView class, looked up by name.
 */
package ui.viewtypes;

public final class MenuDropDownListViewType extends DropDownListViewType {

    public final Class<?> viewClass8 = lookup.ClassLookup.find("androidx.appcompat.widget.MenuPopupWindow$MenuDropDownListView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass8;
    }
}
