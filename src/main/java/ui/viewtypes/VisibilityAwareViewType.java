/*
 * Supplies, as its view class, whatever ClassLookup.find returns for a named internal image-button
 * class.
 */
package ui.viewtypes;

public class VisibilityAwareViewType extends ImageButtonBaseViewType {

    public final Class<?> viewClass = lookup.ClassLookup.find("com.google.android.material.internal.VisibilityAwareImageButton");

    @Override
    public Class<?> getViewClass() {
        return viewClass;
    }
}
