/*
 * Overrides the ImageButtonBase parent to report the Material internal CheckableImageButton class,
 * looked up by name.
 */
package ui.viewtypes;

public final class CheckableImageButtonViewType extends ImageButtonBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.internal.CheckableImageButton");

    @Override
    public final Class<?> getViewClass() {
        return viewClass;
    }
}
