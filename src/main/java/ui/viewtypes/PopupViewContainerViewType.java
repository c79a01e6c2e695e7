/*
 * Overrides the FrameLayout parent to report PopupWindow's nested PopupViewContainer class, looked
 * up by name.
 */
package ui.viewtypes;

public final class PopupViewContainerViewType extends FrameLayoutViewType {

    public final Class<?> viewClass16 = lookup.ClassLookup.find("android.widget.PopupWindow$PopupViewContainer");

    @Override
    public final Class<?> getViewClass() {
        return viewClass16;
    }
}
