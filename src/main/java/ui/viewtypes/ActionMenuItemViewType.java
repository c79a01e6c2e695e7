/*
 * Overrides the AppCompatTextView parent to report the appcompat ActionMenuItemView class, looked
 * up by name.
 */
package ui.viewtypes;

public final class ActionMenuItemViewType extends AppCompatTextViewType {

    public final Class<?> viewClass37 = lookup.ClassLookup.find("androidx.appcompat.view.menu.ActionMenuItemView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass37;
    }
}
