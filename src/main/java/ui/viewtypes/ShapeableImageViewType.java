/*
 * Overrides the AppCompatImageView parent to report the Material ShapeableImageView class, looked
 * up by name.
 */
package ui.viewtypes;

public final class ShapeableImageViewType extends AppCompatImageViewType {

    public final Class<?> viewClass10 = lookup.ClassLookup.find("com.google.android.material.imageview.ShapeableImageView");

    @Override
    public final Class<?> getViewClass() {
        return viewClass10;
    }
}
