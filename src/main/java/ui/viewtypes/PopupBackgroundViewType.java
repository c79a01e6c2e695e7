/*
 * Overrides the FrameLayout parent to report PopupWindow's nested PopupBackgroundView class,
 * looked up by name.
 */
package ui.viewtypes;

public final class PopupBackgroundViewType extends FrameLayoutViewType {

    public final Class<?> viewClass29 = lookup.ClassLookup.find("android.widget.PopupWindow$PopupBackgroundView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass29;
    }
}
