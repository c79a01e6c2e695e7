/*
 * Open ImageViewBase subtype reporting the appcompat AppCompatImageView class, resolved by name at
 * construction.
 */
package ui.viewtypes;

public class AppCompatImageViewType extends ImageViewBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("androidx.appcompat.widget.AppCompatImageView");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
