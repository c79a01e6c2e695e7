/*
 * Overrides the ImageViewBase parent to report the swipe-refresh CircleImageView class, looked up
 * by name.
 */
package ui.viewtypes;

public final class CircleImageViewViewType extends ImageViewBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.swiperefreshlayout.widget.CircleImageView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
