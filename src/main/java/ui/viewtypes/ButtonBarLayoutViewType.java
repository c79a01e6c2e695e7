/*
 * Overrides the LinearLayout parent to report the appcompat ButtonBarLayout class, looked up by
 * name.
 */
package ui.viewtypes;

public final class ButtonBarLayoutViewType extends LinearLayoutViewType {

    public final Class<?> viewClass32 = lookup.ClassLookup.find("androidx.appcompat.widget.ButtonBarLayout");

    @Override
    public final Class<?> getViewClass() {
        return viewClass32;
    }
}
