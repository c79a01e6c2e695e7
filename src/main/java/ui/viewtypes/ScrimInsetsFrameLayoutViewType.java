/*
 * Open FrameLayout subtype reporting the Material internal ScrimInsetsFrameLayout class, resolved
 * by name at construction.
 */
package ui.viewtypes;

public class ScrimInsetsFrameLayoutViewType extends FrameLayoutViewType {

    public final Class<?> viewClass21 = lookup.ClassLookup.find("com.google.android.material.internal.ScrimInsetsFrameLayout");

    @Override
    public Class<?> getViewClass() {
        return viewClass21;
    }
}
